/*
 * Runs both scan flows end to end. A Scan button must start CaptureActivity for request code 0,
 * the scanner is fed a QR text, and its result is handed back to the caller's onActivityResult. An
 * activation code with a matching check prefix seeds the application and opens the PIN screen. A
 * signed transfer shows a confirmation whose response matches a QrCodeChallenge twin, while the
 * same image again or plain text gives a warning. setUp grants the camera and phone-state
 * permissions before any activity is built.
 */
package pl.sytarix.bossamobileid.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.talronor.zxing.client.android.CaptureActivity;
import com.talronor.zxing.client.android.CaptureActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.challenge.qrcode.QrCodeChallenge;
import app.challenge.qrcode.QrCodeChallengeTest;
import crypto.sha1.Sha1Digest;
import pl.sytarix.bossamobileid.MobileIDApplication;
import pl.sytarix.bossamobileid.R;
import pl.sytarix.smartforms.SmartActivity;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
// the response's time step follows the main looper's clock, as in SeededScreen
@Config(instrumentedPackages = "otp.challenge")
public class ScanTest {
    private MobileIDApplication app;

    @Before
    public void setUp() {
        CaptureActivityTest.device();
        app = (MobileIDApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
    }

    /** Presses Scan, shows the camera a QR code of text and returns the scanner's result intent. */
    private static Intent scan(SmartActivity activity, int scanButton, String text) throws Exception {
        // Robolectric does not route the result back by itself, so the helper passes the scanner's
        // result code and intent to onActivityResult.
        activity.findViewById(scanButton).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(0, started.requestCode);
        CaptureActivity capture = CaptureActivityTest.scan(started.intent, text);
        activity.onActivityResult(0, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        // The intent is returned so a test can replay the very same scan.
        return shadowOf(capture).getResultIntent();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void scannedActivationCodeStoresSeedAndOpensPin() throws Exception {
        ActivationActivity activity = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        String digits = "1234567890123";
        Sha1Digest sha1 = new Sha1Digest();
        sha1.update((((TextView) activity.findViewById(R.id.startCodeTextView)).getText() + digits).getBytes());
        byte[] digest = sha1.digest();
        // The prefix is the digest's first two bytes read as a big-endian number mod 1000, over
        // the start code on screen followed by the digits. For example, 0x12 0x34 gives 4660, then
        // 660, so the code is "660" followed by the digits.
        scan(activity, R.id.scanButton, String.format("%03d", ((digest[0] & 0xff) << 8 | digest[1] & 0xff) % 1000) + digits);
        assertTrue(app.isSeeded());
        assertEquals(PinActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scannedTransferIsAuthorizedOnceAndOtherTextWarns() throws Exception {
        // Seeds directly instead of going through activation.
        app.storeSeed(SeededScreen.SEED);
        // as the PIN screen does
        app.getChallengeHandler().computePinPosition(SeededScreen.PIN);
        AuthorizationActivity activity = Robolectric.buildActivity(AuthorizationActivity.class).setup().get();
        String transfer = QrCodeChallengeTest.signed("0:1:PL6110901014^010250^Transfer|Amount 10#00");
        Intent result = scan(activity, R.id.ScanButton, transfer);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The title shows the field before the first '^'.
        assertEquals("PL6110901014", text(dialog, R.id.smartdialog_title));
        // The text ends with the last two '|'-separated fields, with '#' shown as ':'.
        assertTrue(text(dialog, R.id.smartdialog_text).endsWith("\nTransfer\nAmount 10:00"));
        dialog.findViewById(R.id.smartdialog_button_positive).performClick();
        QrCodeChallenge twin = SeededScreen.twin(new QrCodeChallenge());
        // The twin starts from counter 0 before validating the same text, so its response can be
        // compared with the app's.
        twin.setLastCounter(0);
        twin.validateChallenge(transfer);
        assertEquals(twin.generateResponse(),
                ((TextView) activity.findViewById(R.id.responseTextView)).getText().toString().replace("-", ""));

        // Replaying the first result intent is refused as a repeated image.
        activity.onActivityResult(0, CaptureActivity.RESULT_OK, result);
        assertEquals(activity.getString(R.string.repeated_image), text(ShadowDialog.getLatestDialog(), R.id.smartdialog_text));

        // Text that parses as no challenge is treated as malicious.
        activity.onActivityResult(0, CaptureActivity.RESULT_OK, new Intent().putExtra("out_arg_scan_result", "a note"));
        assertEquals(activity.getString(R.string.malicious_challenge_entered),
                text(ShadowDialog.getLatestDialog(), R.id.smartdialog_text));
    }
}
