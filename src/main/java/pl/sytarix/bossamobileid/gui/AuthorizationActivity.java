/*
 * Takes a nine-digit challenge, which is typed into a grouped entry field, pasted, or read from a
 * QR scan, checks it through the application's QrCodeChallenge handler, and shows a nine-digit
 * response that can be copied or spoken. Typed and scanned challenges both end in
 * processChallenge. It validates the challenge, saves the counter, and either answers at once or
 * opens the authorize dialog, whose onPositive and onNegative callbacks (with a second amount
 * dialog for amount-confirm challenges) lead to showResponse or a cancel toast. The hasResponse
 * flag keeps a response on screen once until new input clears it. Scanning waits for camera
 * permission, and a shown response survives recreation through saved state.
 */
package pl.sytarix.bossamobileid.gui;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.log.MobileLog;
import otp.challenge.ChallengeType;
import otp.challenge.ExpiredChallengeException;
import otp.challenge.InvalidChallengeException;
import otp.challenge.OtpException;
import app.challenge.qrcode.QrCodeChallenge;
import app.challenge.qrcode.ReplayException;
import scan.qrcode.QrScanner;

import pl.sytarix.bossamobileid.DigitSpeaker;
import pl.sytarix.bossamobileid.MobileIDApplication;
import pl.sytarix.bossamobileid.R;
import pl.sytarix.bossamobileid.gui.dialogs.AmountDialog;
import pl.sytarix.bossamobileid.gui.dialogs.AuthorizeDialog;
import pl.sytarix.smartforms.PopupDialog;
import pl.sytarix.smartforms.PopupType;
import pl.sytarix.smartforms.SeparatedEditText;
import pl.sytarix.smartforms.SmartActivity;
import pl.sytarix.smartforms.SmartDialog;
import pl.sytarix.smartforms.SmartDialogListener;

/**
 * The activity is its own click, dialog and text listener, so each callback tells its sources
 * apart by comparing the view or the dialog id.
 */
public class AuthorizationActivity extends SmartActivity implements android.view.View.OnClickListener,
	SmartDialogListener, TextWatcher {

    /**
     * Dialog ids are passed to showDialog and matched again in onCreateDialog, onDialogShown,
     * onPositive and onNegative.
     */
    private static final int DIALOG_AMOUNT_CONFIRM = 1;
    private static final int DIALOG_AUTHORIZE_CHALLENGE = 2;
    private static final int DIALOG_MALICIOUS_IMAGE = 3;
    private static final int DIALOG_REPEATED_CHALLENGE = 4;
    private static final int DIALOG_MALICIOUS_CHALLENGE = 5;

    /**
     * Only REQUEST_CAMERA_PERMISSION is acted on in onRequestPermissionsResult.
     */
    private static final int REQUEST_PHONE_STATE_PERMISSION = 1;
    private static final int REQUEST_CAMERA_PERMISSION = 2;

    /**
     * The scanner's result arrives in onSmartResult under this request code; a result code of
     * 65535 is treated as a camera failure and closes the activity.
     */
    private static final int SCAN_QR_CODE_REQUEST_CODE = 0;
    private static final int RESULT_CAMERA_FAILED = 65535;

    /**
     * The entry field must report exactly this length before the generate button is enabled.
     */
    private static final int CHALLENGE_LENGTH = 9;

    /**
     * Holds the last validated challenge, so later dialogs and response generation read its type,
     * amount and QR origin without the challenge being passed again.
     */
    private QrCodeChallenge challengeHandler;
    private DigitSpeaker speechController;
    private TextView responseView;
    private SeparatedEditText challengeEditText;
    private Button speakButton, generateButton, scanButton;
    private ImageButton switchLeftButton;
    /**
     * The unformatted response digits are used both for speech and for saved state; hasResponse
     * says whether they are currently on screen.
     */
    private String lastResponse;
    private boolean hasResponse = false;

    /**
     * While a response is shown, later calls are ignored until clearResponse resets hasResponse.
     * Clearing the entry field triggers afterTextChanged with length 0, which disables generate
     * but does not clear the new response.
     */
    private void showResponse(CharSequence response) {
	if (hasResponse) {
	    return;
	}

	lastResponse = response.toString();

	StringBuffer formatted = new StringBuffer(response);
	// digits are displayed in three 3-digit groups
	formatted.insert(3, '-');
	// After the first insert, "123456789" becomes "123-456789", so the second dash goes at index
	// 7, not 6, giving "123-456-789". Input shorter than six characters makes this insert throw.
	formatted.insert(7, '-');

	responseView.setText(formatted);
	// clear the challenge when challenge is handled
	challengeEditText.setText("");
	generateButton.setEnabled(false);
	speakButton.setEnabled(true);
	hasResponse = true;
    }

    /**
     * This does nothing when no response is shown, so the repeated calls from afterTextChanged on
     * every keystroke are cheap.
     */
    private void clearResponse() {
	if (!hasResponse) {
	    return;
	}

	// The eleven dashes match the width of a formatted response such as "123-456-789".
	responseView.setText("-----------");
	hasResponse = false;
	speakButton.setEnabled(false);
    }

    // is called when challenge verification failed
    private void resetChallenge() {
	// The warning names the source: a scanned image or a typed-in challenge.
	if (challengeHandler.isQrCode()) {
	    showDialog(DIALOG_MALICIOUS_IMAGE);
	} else {
	    showDialog(DIALOG_MALICIOUS_CHALLENGE);
	}

	generateButton.setEnabled(false);
	// Emptying the field fires afterTextChanged, which also keeps generate disabled; clearResponse
	// then removes any old answer.
	challengeEditText.setText("");
	clearResponse();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.authorization_activity);

	MobileIDApplication application = (MobileIDApplication) getApplicationContext();
	// The application's challenge handler must be a QrCodeChallenge, or this cast throws ClassCastException.
	challengeHandler = (QrCodeChallenge) application.getChallengeHandler();
	speechController = application.getSpeaker();

	// challenge response group
	generateButton = (Button) findViewById(R.id.GenerateButton);
	generateButton.setOnClickListener(this);
	generateButton.setEnabled(false);

	scanButton = (Button) findViewById(R.id.ScanButton);
	// hide scan button if phone has no camera
	if (((MobileIDApplication) getApplicationContext()).isCameraAvailable()) {
	    scanButton.setOnClickListener(this);
	} else {
	    scanButton.setVisibility(View.GONE);
	}

	speakButton = (Button) findViewById(R.id.speakButton);
	speakButton.setEnabled(false);
	speakButton.setOnClickListener(this);
	responseView = (TextView) findViewById(R.id.responseTextView);

	challengeEditText = (SeparatedEditText) findViewById(R.id.challengeEditText);
	// The 9 here is the same figure as CHALLENGE_LENGTH, which afterTextChanged compares against.
	challengeEditText.configure('-', 9, 3);
	challengeEditText.addTextChangedListener(this);

	// right switch is invisible on this screen
	ImageButton rightImageButton = (ImageButton) findViewById(R.id.switchRightImageButton);
	rightImageButton.setVisibility(View.GONE);

	switchLeftButton = (ImageButton) findViewById(R.id.switchLeftImageButton);
	switchLeftButton.setOnClickListener(this);

	TextView titleText = (TextView) findViewById(R.id.titleTextView);
	titleText.setText(R.string.authorize);
	ImageView titleImage = (ImageView) findViewById(R.id.titleImageView);
	titleImage.setImageResource(R.drawable.authorize);

	showKeyboard(challengeEditText, findViewById(R.id.authorizationButtonsLinearLayout), false, true);

	enableTimeout(new Intent(this, TimeoutActivity.class));
	this.registerForContextMenu(challengeEditText);
	this.registerForContextMenu(responseView);
	// The result of this request is not handled, because onRequestPermissionsResult reacts only to
	// the camera code.
	ActivityCompat.requestPermissions(this,
		new String[] { Manifest.permission.READ_PHONE_STATE }, REQUEST_PHONE_STATE_PERMISSION);
    }

    @Override
    public void onPause() {
	super.onPause();
	// This stops speech when the screen loses the foreground, so the response is not read out
	// behind another activity.
	speechController.stop();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	super.onCreateContextMenu(menu, v, menuInfo);
	this.getMenuInflater().inflate(R.menu.clipboard_menu, menu);

	// disable unwanted menu options.
	if (v == responseView) {
	    menu.findItem(R.id.contextMenuPaste).setVisible(false);
	}

	if (v == challengeEditText) {
	    menu.findItem(R.id.contextMenuCopy).setVisible(false);
	}
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onContextItemSelected(MenuItem item) {
	// work with old clipboard manager
	ClipboardManager clipboardManager = (ClipboardManager) getSystemService(android.content.Context.CLIPBOARD_SERVICE);

	switch (item.getItemId()) {
	case R.id.contextMenuPaste:
	    // Pasted text goes through afterTextChanged, so generate is enabled only if the paste
	    // yields a full-length challenge.
	    challengeEditText.setText(clipboardManager.getText());
	    return true;
	case R.id.contextMenuCopy:
	    // This copies the displayed text, with its dashes, or the dash placeholder when no
	    // response is shown.
	    clipboardManager.setText(responseView.getText());
	    return true;
	default:
	    return super.onContextItemSelected(item);
	}
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {

	SmartDialog dialog = null;

	switch (dialogId) {
	case DIALOG_AUTHORIZE_CHALLENGE:
	    dialog = new AuthorizeDialog(dialogId, this, challengeHandler);
	    dialog.setListener(this);
	    break;
	case DIALOG_AMOUNT_CONFIRM:
	    dialog = new AmountDialog(dialogId, this);
	    dialog.setListener(this);

	    break;
	case DIALOG_MALICIOUS_IMAGE:
	    dialog = new PopupDialog(dialogId, this, PopupType.INFO_POPUP);
	    dialog.setIconResource(R.drawable.smart_dialog_warn);
	    ((PopupDialog) dialog).setTitleAndText(R.string.security_warning, R.string.malicious_image);
	    break;
	case DIALOG_REPEATED_CHALLENGE:
	    dialog = new PopupDialog(dialogId, this, PopupType.INFO_POPUP);
	    dialog.setIconResource(R.drawable.smart_dialog_warn);
	    ((PopupDialog) dialog).setTitleAndText(R.string.security_warning, R.string.repeated_image);
	    // Of the three warning popups, only the repeated-challenge one is given an explicit OK
	    // button here.
	    dialog.setPositiveButton(R.string.ok);
	    break;
	case DIALOG_MALICIOUS_CHALLENGE:
	    dialog = new PopupDialog(dialogId, this, PopupType.INFO_POPUP);
	    dialog.setIconResource(R.drawable.smart_dialog_warn);
	    ((PopupDialog) dialog).setTitleAndText(R.string.security_warning, R.string.malicious_challenge_entered);
	    break;
	default:
	    break;
	}

	return dialog;
    }

    @Override
    protected void onDialogShown(int id, SmartDialog dialog) {
	switch (id) {
	case DIALOG_AMOUNT_CONFIRM:
	    AmountDialog amountDialog = (AmountDialog) dialog;
	    if (challengeHandler.isQrCode()) {
		// A QR challenge supplies the amount divided by 100; a typed challenge has no amount, so 0
		// is expected.
		amountDialog.setExpectedAmount(challengeHandler.getAmount() / 100);
	    } else {
		amountDialog.setExpectedAmount(0);
	    }

	    break;

	default:
	    break;
	}
    }

    @Override
    public void onSmartResult(int requestCode, int resultCode, Intent data) {

	switch (requestCode) {
	case SCAN_QR_CODE_REQUEST_CODE:
	    if (resultCode == RESULT_CAMERA_FAILED) {
		// signal finishing this activity
		finish();
	    } else if (resultCode == RESULT_OK) {
		// We have got response from QRCodeScan activity
		String result = data.getStringExtra("out_arg_scan_result");
		if (result == null) {
		    // if result is null then there was an error when getting QR code
		    // this should never happen
		    MobileLog.error(this, "Empty capture activity result");
		    throw new RuntimeException("Empty SCAN_RESULT");
		}
		// The scanned text takes the same validation path as a typed challenge.
		processChallenge(result);
	    }
	default:
	    break;
	}

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	// start QRCode scanner once the camera permission is granted
	if (requestCode == REQUEST_CAMERA_PERMISSION && grantResults.length > 0
		&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    QrScanner.startScan(this);
	}
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
	if (hasResponse) {
	    outState.putString("RESPONSE", lastResponse);
	}
	super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
	super.onRestoreInstanceState(savedInstanceState);
	// The new instance starts with hasResponse false, so showResponse passes its guard and formats
	// the restored digits again.
	String response = savedInstanceState.getString("RESPONSE");
	if (response != null) {
	    showResponse(response);
	}
    }

    @Override
    public void onClick(View v) {
	if (v == switchLeftButton) {
	    // The authentication screen replaces this one rather than stacking above it.
	    startActivity(new Intent(this, AuthenticationActivity.class));
	    finish();
	}

	if (v == scanButton) {
	    // Any old challenge and response are wiped before scanning, so a failed or cancelled scan
	    // leaves an empty screen.
	    challengeEditText.setText("");
	    clearResponse();
	    // be sure that speaker is turned off
	    speechController.stop();

	    // If there is permission to use camera then start QRCode scanner
	    if (ContextCompat.checkSelfPermission(getApplicationContext(),
		Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
		QrScanner.startScan(this);
	    } else {
		// request permission to use camera which is needed to scan QR code
		ActivityCompat.requestPermissions(this,
		    new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA_PERMISSION);
	    }
	}

	if (v == generateButton) {
	    // The field's getSeparatedText result is handed to the same processChallenge path used for
	    // scans.
	    processChallenge(challengeEditText.getSeparatedText().toString());
	}

	if (v == speakButton) {
	    // Speech reads the unformatted digits, not the dashed display text.
	    speechController.speak(lastResponse);
	}
    }

    @Override
    public void onPositive(int dialog, Object data) {
	switch (dialog) {
	case DIALOG_AMOUNT_CONFIRM:
	    if (challengeHandler.isQrCode()) {
		showResponse(challengeHandler.generateResponse());
	    } else {
		// For a typed challenge, the response is built from the String the amount dialog passes
		// back.
		showResponse(challengeHandler.generateAmountOtp((String) data));
	    }
	    break;
	case DIALOG_AUTHORIZE_CHALLENGE:
	    ChallengeType challengeType = challengeHandler.getChallengeType();
	    // The amount-confirm type first asks the user to confirm the amount. Other types answer as
	    // soon as the user authorizes.
	    if (challengeType != ChallengeType.CHALLENGE_TYPE_MONEY_TRANSFER_AMOUNT_CONFIRM) {
		showResponse(challengeHandler.generateResponse());
	    } else {
		showDialog(DIALOG_AMOUNT_CONFIRM);
	    }

	    break;

	default:
	    throw new IllegalStateException("unexpected dialog id:" + dialog);
	}

    }

    @Override
    public void onNegative(int dialog, Object data) {
	challengeEditText.setText("");
	switch (dialog) {
	case DIALOG_AMOUNT_CONFIRM:
	case DIALOG_AUTHORIZE_CHALLENGE:
	    // Only own-account operations get their own message; every other type reports a cancelled
	    // money transfer.
	    if (challengeHandler.getChallengeType() == ChallengeType.CHALLENGE_TYPE_OWN_ACCOUNT_OPERATION) {
		Toast.makeText(this, R.string.own_account_operation_cancelled, Toast.LENGTH_LONG).show();
	    } else {
		Toast.makeText(this, R.string.money_transfer_cancelled, Toast.LENGTH_LONG).show();
	    }
	    break;

	default:
	    throw new IllegalStateException("unexpected dialog id:" + dialog);
	}
    }

    @Override
    public void afterTextChanged(Editable s) {
	int length = challengeEditText.getFormattedLength();

	// Any new input hides the previous response, so a stale answer never sits beside a new
	// challenge.
	if (length > 0) {
	    clearResponse();
	}

	// button is enabled when challengeEditText contains full challenge
	if (length == CHALLENGE_LENGTH) {
	    // The keyboard is hidden once the challenge is complete, for example at 9 characters,
	    // leaving the generate button in view.
	    hideKeyboard();
	    generateButton.setEnabled(true);
	} else {
	    generateButton.setEnabled(false);
	}

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	// not used
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
	// not used
    }

    /**
     * validates and process challenge
     *
     * @param challenge challenge as string without any separators
     */
    private void processChallenge(String challenge) {

	try {
	    // validateChallenge throws on an invalid, expired or replayed challenge before the counter
	    // is saved.
	    challengeHandler.validateChallenge(challenge);
	    // persist the counter
	    ((MobileIDApplication) getApplicationContext()).saveCounter();

	    // The counter is saved before the user confirms, so it stays stored even when the
	    // authorize dialog is cancelled.
	    if (challengeHandler.getChallengeType() == ChallengeType.CHALLENGE_TYPE_SIMPLE_CHALLENGE_RESPONSE) {
		// do not need extra confirmation from user - do it quick
		showResponse(challengeHandler.generateSimpleResponse());
	    } else {
		// rest of challenge types need additional user confirmation
		showDialog(DIALOG_AUTHORIZE_CHALLENGE);
	    }

	} catch (InvalidChallengeException e) {
	    // Invalid challenges are logged and then shown as a security warning.
	    MobileLog.error(this, "invalid challenge:" + e.getMessage());
	    // user should be informed some way that something is wrong
	    resetChallenge();
	} catch (ExpiredChallengeException e) {
	    // An expired challenge gets the same warning and reset as an invalid one, but is not
	    // logged.
	    resetChallenge();
	} catch (ReplayException e) {
	    // A replay only shows a warning; the entry field and any shown response are left
	    // unchanged.
	    showDialog(DIALOG_REPEATED_CHALLENGE);
	} catch (OtpException e) {
	    // Any other OtpException is turned into an unchecked exception.
	    throw new RuntimeException("unexpected validatechallenge exception:", e);
	}

    }

}
