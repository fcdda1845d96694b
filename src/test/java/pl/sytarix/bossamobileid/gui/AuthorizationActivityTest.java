package pl.sytarix.bossamobileid.gui;

import static org.junit.Assert.*;

import android.content.ClipboardManager;
import android.content.Context;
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
import codec.hex.QrScanner;
import otp.challenge.ChallengeType;
import otp.challenge.HmacOtp;
import pl.sytarix.bossamobileid.R;
import pl.sytarix.bossamobileid.gui.dialogs.AmountDialog;
import pl.sytarix.bossamobileid.gui.dialogs.AuthorizeDialog;

public class AuthorizationActivityTest extends SeededScreen {

    private AuthorizationActivity a;
    private final QrCodeChallenge twin = twin(new QrCodeChallenge());

    /**
     * Inverts ChallengeHandler's digit rule for today's CET date: a challenge of the given type.
     */
    private String challenge(int type) throws Exception {
	SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
	day.setTimeZone(TimeZone.getTimeZone("CET"));
	byte[] hash = HmacOtp.hmac(SEED, (QrScanner.toHex(HmacOtp.hmac(SEED, PIN.getBytes())) + ":"
		+ day.format(ShadowSystem.currentTimeMillis())).getBytes());
	String digits = "00" + type + "123456", challenge = "";
	for (int i = 0, offset = (hash[0] & 0xff) % 10, idx = 0; i < 9; i++) {
	    char d = digits.charAt(i);
	    challenge += (char) ('0' + (d - '0' + offset) % 10);
	    idx = (offset * (i + 1) + d + idx) % 20;
	    offset = (hash[idx] & 0xff) % 10;
	}
	twin.validateChallenge(challenge);
	assertEquals(ChallengeType.values()[type], twin.getChallengeType());
	return challenge;
    }

    private void enter(int type) throws Exception {
	((EditText) a.findViewById(R.id.challengeEditText)).setText(challenge(type));
	a.findViewById(R.id.GenerateButton).performClick();
    }

    private void assertResponse(String expected) {
	assertEquals(expected, ((TextView) a.findViewById(R.id.responseTextView)).getText().toString().replace("-", ""));
    }

    @Test
    public void typedChallengesAnswerByType() throws Exception {
	a = Robolectric.buildActivity(AuthorizationActivity.class).setup().get();
	ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
	clipboard.setText(challenge(3));
	a.onContextItemSelected(new RoboMenuItem(R.id.contextMenuPaste));
	a.findViewById(R.id.GenerateButton).performClick();
	assertResponse(twin.generateSimpleResponse());
	a.onContextItemSelected(new RoboMenuItem(R.id.contextMenuCopy));
	assertTrue(clipboard.getText().toString().matches("\\d{3}-\\d{3}-\\d{3}"));
	assertResponse(clipboard.getText().toString().replace("-", ""));

	enter(0);
	assertTrue(ShadowDialog.getLatestDialog() instanceof AuthorizeDialog);
	click(R.id.smartdialog_button_positive);
	assertResponse(twin.generateResponse());

	enter(1);
	click(R.id.smartdialog_button_positive);
	assertTrue(ShadowDialog.getLatestDialog() instanceof AmountDialog);
	((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.amountEditText)).setText("125");
	click(R.id.smartdialog_button_positive);
	assertResponse(twin.generateAmountOtp("125"));

	enter(2);
	click(R.id.smartdialog_button_positive);
	assertResponse(twin.generateResponse());

	enter(2);
	click(R.id.smartdialog_button_negative);
	assertEquals(a.getString(R.string.own_account_operation_cancelled), ShadowToast.getTextOfLatestToast());
	enter(1);
	click(R.id.smartdialog_button_positive);
	click(R.id.smartdialog_button_negative);
	assertEquals(a.getString(R.string.money_transfer_cancelled), ShadowToast.getTextOfLatestToast());
    }
}
