/*
 * Returns a device identifier kept encrypted in the mobileid preferences. Before a seed is stored
 * it creates a random UUID; once seeded it decrypts the saved identifier, or, if none is saved,
 * reads the IMEI and saves that instead. Each save records the ciphertext, the IV from encryption
 * and the plain length so a later call can decrypt and strip the padding.
 */
package pl.sytarix.bossamobileid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.UUID;

import codec.hex.Hex;

class InstallationIdentifier {
    private Context context;

    public InstallationIdentifier(Context context) {
        this.context = context;
    }

    public String getInstallationId() {
        // The IV saved with the last identifier, needed to decrypt it.
        byte[] iv = Hex.fromHex(context.getSharedPreferences("mobileid", Context.MODE_PRIVATE).getString("iv", ""));

        final CryptoHelper cryptoHelper = new CryptoHelper(iv);
        String deviceId;

        if (!context.getSharedPreferences("mobileid", Context.MODE_PRIVATE).contains("seed")) {
            deviceId = UUID.randomUUID().toString();
            saveIdentifier(cryptoHelper.encrypt(deviceId), cryptoHelper.getIv(), deviceId.length());
            return deviceId;
        }

        String encryptedIdHex = context.getSharedPreferences("mobileid", Context.MODE_PRIVATE).getString("encryptedDeviceId", null);
        boolean hasEncryptedDeviceId = encryptedIdHex != null && !encryptedIdHex.isEmpty();

        if(!hasEncryptedDeviceId) {
            @SuppressLint("MissingPermission") String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();

            // On API level 29 and above the IMEI path is not allowed and an IllegalStateException
            // is thrown.
            if (Build.VERSION.SDK_INT >= 29) {
                throw  new IllegalStateException("Cannot migrate device identifier");
            }

            //encrypt imei
            saveIdentifier(cryptoHelper.encrypt(imei), cryptoHelper.getIv(), imei.length());
            return imei;
        } else {
            byte[] encryptedDeviceIdHex = Hex.fromHex(context.getSharedPreferences("mobileid", Context.MODE_PRIVATE).getString("encryptedDeviceId", null));
            byte[] decrypted = cryptoHelper.decrypt(encryptedDeviceIdHex);
            // The plaintext is space-padded to 64 characters; the stored length cuts it back, for
            // example to 36 for a UUID.
            return new String(decrypted).substring(0, context.getSharedPreferences("mobileid", Context.MODE_PRIVATE).getInt("idLength", 1));
        }
    }

    /**
     * Three separate apply calls each write one key asynchronously.
     */
    private void saveIdentifier(byte[] encryptedId, byte[] iv, int length) {
        context.getSharedPreferences("mobileid", Context.MODE_PRIVATE).edit().putString("encryptedDeviceId", Hex.toHex(encryptedId)).apply();
        context.getSharedPreferences("mobileid", Context.MODE_PRIVATE).edit().putString("iv", Hex.toHex(iv)).apply();
        context.getSharedPreferences("mobileid", Context.MODE_PRIVATE).edit().putInt("idLength", length).apply();
    }
}
