/*
 * Drives activation through ActivationActivity on the real application and its shared preferences.
 * start computes the valid code from the start code shown on screen. The tests enter it by
 * on-screen keyboard, by typing or as a scan result, and assertActivated compares the
 * application's challenge handler with one built from the expected seed. restart builds a second
 * application on the same base context, which shows that a stored seed survives a new start. Each
 * test first grants or denies READ_PHONE_STATE, since storing the seed depends on it.
 */
package pl.sytarix.bossamobileid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import codec.hex.Hex;
import crypto.sha1.Sha1Digest;
import otp.challenge.ChallengeHandler;
import otp.challenge.PinPosition;
import pl.sytarix.bossamobileid.gui.ActivationActivity;
import pl.sytarix.bossamobileid.gui.PinActivity;

@RunWith(RobolectricTestRunner.class)
public class SeedActivationTest {
    /**
     * The thirteen digits that follow the three-digit check. They are also hashed into the seed.
     */
    private static final String DIGITS = "1234567890123";

    private final MobileIDApplication app = (MobileIDApplication) RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("mobileid", Context.MODE_PRIVATE);
    private ActivationActivity activity;
    /**
     * The seed the activity should arrive at, set by start.
     */
    private byte[] seed;

    /** Starts activation; returns the valid code for its start code. */
    private String start() {
        activity = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        Sha1Digest sha1 = new Sha1Digest();
        sha1.update((((TextView) activity.findViewById(R.id.startCodeTextView)).getText() + DIGITS).getBytes());
        seed = sha1.digest();
        // The check is the first two seed bytes read as an unsigned 16-bit number, mod 1000 and
        // zero-padded. Bytes 0x01 0x02 give 258, so the code is 258 followed by DIGITS, 16 digits
        // in all.
        return String.format("%03d", ((seed[0] & 0xff) << 8 | (seed[1] & 0xff)) % 1000) + DIGITS;
    }

    private void type(String code) {
        ((TextView) activity.findViewById(R.id.activationCodeEditText)).setText(code);
        activity.findViewById(R.id.okButton).performClick();
    }

    /** Presses the on-screen keyboard's key for each digit. */
    private void press(String digits) {
        for (char digit : digits.toCharArray())
            activity.findViewById(activity.getResources().getIdentifier("keyboardButton" + digit, "id",
                    activity.getPackageName())).performClick();
    }

    /** A new start of the application on the same preferences. */
    private MobileIDApplication restart() {
        MobileIDApplication next = new MobileIDApplication();
        // attach is called by reflection to give the new instance the same base context, and so
        // the same preferences. onCreate then loads whatever is stored.
        ReflectionHelpers.callInstanceMethod(Application.class, next, "attach",
                ClassParameter.from(Context.class, app.getBaseContext()));
        next.onCreate();
        return next;
    }

    private static String hints(ChallengeHandler challengeHandler) {
        StringBuilder hints = new StringBuilder();
        // Handlers with the same seed give the same positions for these four PINs, so equal
        // strings are taken as equal seeds.
        for (String pin : new String[]{"1234", "0000", "9999", "4711"}) {
            PinPosition p = challengeHandler.computePinPosition(pin);
            hints.append(p.row).append(p.column).append(' ');
        }
        return hints.toString();
    }

    private void assertActivated() {
        assertTrue(app.isSeeded());
        assertEquals(PinActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        ChallengeHandler expected = new ChallengeHandler();
        expected.setSeed(seed);
        assertEquals(hints(expected), hints(app.getChallengeHandler()));
    }

    @Test
    public void activationStoresSeedThatNextStartRestores() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertFalse(app.isSeeded());
        String code = start();
        TextView field = activity.findViewById(R.id.activationCodeEditText);
        // a tap opens the on-screen keyboard, whose keys go to the focused field
        field.performClick();
        field.requestFocus();
        shadowOf(activity).setCurrentFocus(field);
        // Thirteen presses, the last a wrong 9 that the delete key then removes.
        press(code.substring(0, 12) + "9");
        activity.findViewById(R.id.keyboardDeleteImageButton).performClick();
        assertEquals(code.substring(0, 4) + "-" + code.substring(4, 8) + "-" + code.substring(8, 12),
                field.getText().toString());
        // Twelve digits are not a full code, so OK stays disabled.
        assertFalse(activity.findViewById(R.id.okButton).isEnabled());
        press(code.substring(12));
        String shown = field.getText().toString();
        // sixteen digits fill the field
        field.performClick();
        press("1");
        assertEquals(shown, field.getText().toString());
        activity.findViewById(R.id.okButton).performClick();
        assertActivated();
        String hints = hints(app.getChallengeHandler());

        // The seed must come back from preferences and give the same PIN positions.
        MobileIDApplication next = restart();
        assertTrue(next.isSeeded());
        assertEquals(hints, hints(next.getChallengeHandler()));
    }

    @Test
    public void invalidCodeShowsDialogAndStoresNothing() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        String valid = start();
        // Adds 1 to the check, wrapping 999 to 000, so only the check digits are wrong.
        String wrongCheck = String.format("%03d", (Integer.parseInt(valid.substring(0, 3)) + 1) % 1000) + DIGITS;
        // A wrong check, a letter in the last place, and a code of 15 characters.
        String[] codes = {wrongCheck, valid.substring(0, 15) + "a", valid.substring(1)};
        for (String code : codes) {
            // a scanned code goes to activation as it is, past the digit-only field
            activity.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("out_arg_scan_result", code));
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(code, dialog.isShowing());
            assertEquals(activity.getString(R.string.invalid_activation_code),
                    ((TextView) dialog.findViewById(R.id.smartdialog_text)).getText().toString());
            dialog.dismiss();
        }
        assertFalse(app.isSeeded());
        assertFalse(prefs.contains("seed"));
        // Neither PinActivity nor any other activity was started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withoutPhoneStatePermissionItIsRequestedAndGrantingStoresSeed() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        // A valid code is accepted but cannot be stored until the permission is granted.
        type(start());
        assertFalse(prefs.contains("seed"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The pending seed is stored from here, once the grant comes back.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertActivated();
    }

    @Test
    public void storedSeedThatIsNotHexOrDoesNotDecryptIsDeleted() {
        // Encrypted under the current installation id, which the next line replaces.
        byte[] foreign = new SeedCipher(app).encrypt(new byte[20]);
        // without a stored seed, each cipher makes a new installation id
        new SeedCipher(app);
        for (String stored : new String[]{"zz", Hex.toHex(foreign)}) {
            prefs.edit().putString("seed", stored).commit();
            // A value that is not hex and one made under another id both leave the new start
            // unseeded, and both are removed.
            assertFalse(stored, restart().isSeeded());
            assertFalse(stored, prefs.contains("seed"));
        }
    }
}
