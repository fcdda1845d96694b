/*
 * Drives the authorization screen with challenges built by inverting the handler's digit rule, for
 * a chosen type, entered by hand or pasted from the clipboard. Each response is checked against a
 * QrCodeChallenge twin that validated the same challenge. Types 0 and 1 open a confirmation
 * dialog, type 1 then an amount dialog, and type 2 answers after its own confirmation. A negative
 * button shows a cancellation toast, and a forged check value gives the malicious-challenge dialog
 * and a blank response. The second test exercises SeparatedEditText grouping, a message-only
 * PopupDialog and an AmountDialog shown without any challenge.
 */
package pl.sytarix.bossamobileid.gui;

import static org.junit.Assert.*;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

import app.challenge.qrcode.QrCodeChallenge;
import codec.hex.Hex;
import otp.challenge.ChallengeType;
import otp.challenge.HmacOtp;
import pl.sytarix.bossamobileid.R;
import pl.sytarix.bossamobileid.gui.dialogs.AmountDialog;
import pl.sytarix.bossamobileid.gui.dialogs.AuthorizeDialog;
import pl.sytarix.smartforms.PopupDialog;
import pl.sytarix.smartforms.PopupType;
import pl.sytarix.smartforms.SeparatedEditText;

public class AuthorizationActivityTest extends SeededScreen {

    private AuthorizationActivity a;
    /**
     * A fresh twin per test; challenge() validates every genuine challenge on it, so its later
     * generate calls answer the challenge just entered.
     */
    private final QrCodeChallenge twin = twin(new QrCodeChallenge());

    /** The handler's HMAC of data: keyed on the seed, the PIN hash in front. */
    private static byte[] hmac(String data) {
	// The inner HMAC of the PIN is hex-encoded and joined to data with a colon before the outer
	// HMAC is taken.
	return HmacOtp.hmac(SEED, (Hex.toHex(HmacOtp.hmac(SEED, PIN.getBytes())) + ":" + data).getBytes());
    }

    /**
     * Inverts ChallengeHandler's digit rule for today's CET date: a challenge of the given type,
     * whose check value is shifted by forged (0 for a genuine one).
     */
    private String challenge(int type, int forged) throws Exception {
	SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
	day.setTimeZone(TimeZone.getTimeZone("CET"));
	byte[] hash = hmac(day.format(ShadowSystem.currentTimeMillis())), check = hmac(type + ":123456");
	// The low nibble of byte 19 picks one of bytes 0–15 of the check HMAC, and that byte value mod
	// 250, shifted by forged, is multiplied by 4 with the type added. For example, byte 37 with
	// type 3 gives 37 * 4 + 3 = 151 and the digits "151123456". The largest value, 249 * 4 + 3 =
	// 999, still fits three digits.
	String digits = String.format("%03d", ((check[check[19] & 0xF] & 0xff) % 250 + forged) % 250 * 4 + type) + "123456";
	String challenge = "";
	// Each plain digit is shifted mod 10 by an offset taken from the day HMAC. The next offset's
	// index mixes the current offset, the position, the digit's char code and the previous index.
	// Example: offset 7 and '1' (code 49) at i = 0 give '8', and idx = (7 + 49 + 0) % 20 = 16.
	for (int i = 0, offset = (hash[0] & 0xff) % 10, idx = 0; i < 9; i++) {
	    char d = digits.charAt(i);
	    challenge += (char) ('0' + (d - '0' + offset) % 10);
	    idx = (offset * (i + 1) + d + idx) % 20;
	    offset = (hash[idx] & 0xff) % 10;
	}
	// Forged challenges are kept off the twin, so its state follows only the challenges the app
	// accepts.
	if (forged == 0) {
	    twin.validateChallenge(challenge);
	    assertEquals(ChallengeType.values()[type], twin.getChallengeType());
	}
	return challenge;
    }

    private void enter(int type) throws Exception {
	enter(type, 0);
    }

    private void enter(int type, int forged) throws Exception {
	((EditText) a.findViewById(R.id.challengeEditText)).setText(challenge(type, forged));
	a.findViewById(R.id.GenerateButton).performClick();
    }

    private static String dialogText() {
	return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.smartdialog_text)).getText().toString();
    }

    private void assertResponse(String expected) {
	assertEquals(expected, ((TextView) a.findViewById(R.id.responseTextView)).getText().toString().replace("-", ""));
    }

    @Test
    public void typedChallengesAnswerByType() throws Exception {
	a = Robolectric.buildActivity(AuthorizationActivity.class).setup().get();
	ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
	clipboard.setText(challenge(3, 0));
	// Paste fills the challenge field from the clipboard set just above.
	a.onContextItemSelected(new RoboMenuItem(R.id.contextMenuPaste));
	a.findViewById(R.id.GenerateButton).performClick();
	assertResponse(twin.generateSimpleResponse());
	a.onContextItemSelected(new RoboMenuItem(R.id.contextMenuCopy));
	assertTrue(clipboard.getText().toString().matches("\\d{3}-\\d{3}-\\d{3}"));
	assertResponse(clipboard.getText().toString().replace("-", ""));

	// the operation's day (3456 days after 1 January 2013, CET) is the same in every time zone
	TimeZone zone = TimeZone.getDefault();
	try {
	    // These zones sit at the far ends of the clock, so the device's local date can differ from
	    // CET's, yet the dialog must show the same day.
	    for (String far : new String[] { "Pacific/Kiritimati", "Pacific/Pago_Pago" }) {
		TimeZone.setDefault(TimeZone.getTimeZone(far));
		enter(0);
		assertTrue(ShadowDialog.getLatestDialog() instanceof AuthorizeDialog);
		assertEquals(a.getString(R.string.money_transfer_confiration_text, 13, "19.06.2022"), dialogText());
		click(R.id.smartdialog_button_positive);
		assertResponse(twin.generateResponse());
	    }
	} finally {
	    // Restored in finally, so an assertion failing inside the loop does not leave the JVM's
	    // default zone changed for later tests.
	    TimeZone.setDefault(zone);
	}

	// Type 1 needs a confirmation and then an amount, and its response is the twin's amount OTP
	// over the same text "125".
	enter(1);
	click(R.id.smartdialog_button_positive);
	assertTrue(ShadowDialog.getLatestDialog() instanceof AmountDialog);
	((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.amountEditText)).setText("125");
	click(R.id.smartdialog_button_positive);
	assertResponse(twin.generateAmountOtp("125"));

	enter(2);
	click(R.id.smartdialog_button_positive);
	assertResponse(twin.generateResponse());

	// Cancelling at the first dialog of type 2 and at the amount dialog of type 1 gives different
	// toasts.
	enter(2);
	click(R.id.smartdialog_button_negative);
	assertEquals(a.getString(R.string.own_account_operation_cancelled), ShadowToast.getTextOfLatestToast());
	enter(1);
	click(R.id.smartdialog_button_positive);
	click(R.id.smartdialog_button_negative);
	assertEquals(a.getString(R.string.money_transfer_cancelled), ShadowToast.getTextOfLatestToast());

	// a check value that does not match the type and content is refused
	enter(0, 1);
	assertEquals(a.getString(R.string.malicious_challenge_entered), dialogText());
	assertEquals("-----------", ((TextView) a.findViewById(R.id.responseTextView)).getText().toString());
    }

    @Test
    public void formsTakeAnySeparatorAMessageAloneAndAnAmountNotExpected() throws Exception {
	a = Robolectric.buildActivity(AuthorizationActivity.class).setup().get();
	SeparatedEditText field = new SeparatedEditText(a);
	// With separator ' ' and the grouping seen in the result, five key presses give "1234 5".
	field.configure(' ', 8, 4);
	for (int key = KeyEvent.KEYCODE_1; key <= KeyEvent.KEYCODE_5; key++)
	    field.onKey(field, key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
	assertEquals("1234 5", field.getText().toString());

	PopupDialog popup = new PopupDialog(9, a, PopupType.INFO_POPUP);
	popup.setMessage(R.string.enter_amount);
	popup.show();
	assertEquals(a.getString(R.string.enter_amount), dialogText());

	AmountDialog amount = new AmountDialog(9, a);
	amount.show();
	((EditText) amount.findViewById(R.id.amountEditText)).setText("125");
	click(R.id.smartdialog_button_positive);
	// The dialog closes on confirm even though no challenge asked for an amount.
	assertFalse(amount.isShowing());
    }
}
