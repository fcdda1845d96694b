/*
 * Holds app-wide state. onCreate opens the mobileid preferences, builds the QR-code challenge
 * handler with its saved counter and a digit speaker, detects a camera, then calls restoreSeed to
 * decrypt any stored seed into the handler. storeSeed and saveCounter write back to the same
 * preferences, and the seeded flag tells callers whether the handler has a seed.
 */
package pl.sytarix.bossamobileid;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import app.challenge.qrcode.QrCodeChallenge;
import app.util.text.Strings;
import otp.challenge.ChallengeHandler;
import codec.hex.Hex;
import app.log.MobileLog;

public class MobileIDApplication extends Application {
   private QrCodeChallenge challengeHandler;
   private DigitSpeaker speaker;
   private SeedCipher seedCipher;
   private SharedPreferences preferences;

   private boolean seeded;
   private boolean cameraAvailable;

   /**
    * Needs seedCipher, which restoreSeed creates. Stores the seed encrypted as hex, resets the
    * persisted counter to 0 and hands the plain seed to the challenge handler.
    */
   public void storeSeed(byte[] seed) {
      byte[] encryptedSeed = seedCipher.encrypt(seed);
      this.challengeHandler.setSeed(seed);
      SharedPreferences.Editor editor = preferences.edit();
      editor.putString("seed", Hex.toHex(encryptedSeed));
      editor.putLong("counter", 0L);
      // commit writes synchronously; resetting the counter to 0 makes the new seed start counting
      // afresh.
      editor.commit();

      this.seeded = true;
   }

   public ChallengeHandler getChallengeHandler() {
      return this.challengeHandler;
   }

   public DigitSpeaker getSpeaker() {
      return this.speaker;
   }

   public boolean isCameraAvailable() {
      return this.cameraAvailable;
   }

   public boolean isSeeded() {
      return this.seeded;
   }

   public void restoreSeed() {
      try {
         this.seedCipher = new SeedCipher(this);
      } catch (SecurityException se) {
         MobileLog.logWarning(this, Strings.newBuilder("Insufficient permissions: ").append(se.getMessage()).toString());
         return;
      }

      String storedSeedHex = this.preferences.getString("seed", null);
      // No stored seed means the device is not yet seeded.
      if (storedSeedHex == null) {
         return;
      }

      byte[] storedSeed = Hex.fromHex(storedSeedHex);
      if (storedSeed == null) {
         MobileLog.logWarning(this, "seed not hex string");
         SharedPreferences.Editor editor = preferences.edit();
         editor.remove("seed");
         editor.commit();
      }

      byte[] seed = seedCipher.decrypt(storedSeed);
      // A null result means the stored seed could not be decrypted, so it is removed and seeded
      // stays false.
      if (seed == null) {
         SharedPreferences.Editor editor = preferences.edit();
         editor.remove("seed");
         editor.commit();
         return;
      }

      this.challengeHandler.setSeed(seed);
      this.seeded = true;
   }

   /**
    * Persists the challenge handler's last counter so that onCreate can restore it on the next start.
    */
   public void saveCounter() {
      SharedPreferences.Editor editor = preferences.edit();
      editor.putLong("counter", this.challengeHandler.getLastCounter());
      editor.commit();
   }

   @Override
   public void onCreate() {
      super.onCreate();

      this.preferences = getSharedPreferences("mobileid", Context.MODE_PRIVATE);
      this.challengeHandler = new QrCodeChallenge();
      // The counter defaults to 0 when none has been saved.
      this.challengeHandler.setLastCounter(this.preferences.getLong("counter", 0L));
      this.speaker = new DigitSpeaker(this);

      int sdkVersion;
      try {
         // Build.VERSION.SDK holds the API level as a string, so it is parsed before comparing.
         sdkVersion = Integer.parseInt(Build.VERSION.SDK);
      } catch (NumberFormatException e) {
         throw new RuntimeException(Strings.newBuilder("sdk version not numeric:").append(Build.VERSION.SDK).toString());
      }

      boolean cameraAvailable = true;
      // Below API level 5 the camera is assumed present.
      if (sdkVersion >= 5) {
         // hasSystemFeature is looked up reflectively on the package manager
         PackageManager packageManager = getPackageManager();
         Method method;
         try {
            // The method is found on the package manager's runtime class by name and a single
            // String parameter.
            method = packageManager.getClass().getMethod("hasSystemFeature", new Class[]{String.class});
         } catch (NoSuchMethodException e) {
            MobileLog.log("SafeInvoker", "Method not found:" + "hasSystemFeature");
            method = null;
         } catch (RuntimeException e) {
            MobileLog.logException("SafeInvoker", "Unexpected error while finding method " + "hasSystemFeature", e);
            // throw null raises a NullPointerException once the error is logged.
            throw null;
         }

         Object result;
         try {
            result = method.invoke(packageManager, new Object[]{"android.hardware.camera"});
         } catch (IllegalAccessException e) {
            MobileLog.logException("SafeInvoker", "Unexpected error while invoking " + method, e);
            throw null;
         } catch (InvocationTargetException e) {
            MobileLog.logException("SafeInvoker", "Unexpected error while invoking " + method, e.getCause());
            throw null;
         } catch (RuntimeException e) {
            MobileLog.logException("SafeInvoker", "Unexpected error while invoking " + method, e);
            throw null;
         }
         // The Boolean returned by hasSystemFeature is unboxed into the flag.
         cameraAvailable = (Boolean) result;
      }
      this.cameraAvailable = cameraAvailable;

      // Must run last, because it needs preferences and the challenge handler from above.
      this.restoreSeed();
   }
}
