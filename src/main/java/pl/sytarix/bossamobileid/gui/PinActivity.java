/*
 * Collects a numeric PIN of four to eight digits and, when OK is pressed, opens a hint dialog
 * filled with PIN positions that the application's challenge handler computes from the entry.
 * Accepting the hint starts the authentication screen and closes this one. Declining any dialog
 * clears the entry. Back and Cancel both open an exit question whose positive answer finishes the
 * activity, and an inactivity timeout leads to TimeoutActivity.
 */
package pl.sytarix.bossamobileid.gui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import otp.challenge.PinPosition;

import pl.sytarix.bossamobileid.MobileIDApplication;
import pl.sytarix.bossamobileid.R;
import pl.sytarix.bossamobileid.gui.dialogs.PinHintDialog;
import pl.sytarix.smartforms.DigitOnlyFilter;
import pl.sytarix.smartforms.PopupDialog;
import pl.sytarix.smartforms.PopupType;
import pl.sytarix.smartforms.SmartActivity;
import pl.sytarix.smartforms.SmartDialog;
import pl.sytarix.smartforms.SmartDialogListener;

public class PinActivity extends SmartActivity implements android.view.View.OnClickListener, SmartDialogListener,
	TextWatcher {

    private static final int DIALOG_ID_PIN_HINT = 1;
    private static final int DIALOG_ID_EXIT = 2;

    /**
     * OK stays disabled below this length; the input filter caps the PIN at 8 digits.
     */
    private static final int MIN_PIN_LENGTH = 4;

    private Button okButton;
    private Button cancelButton;
    private EditText pinEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.pin_activity);

	okButton = (Button) findViewById(R.id.okButton);
	okButton.setOnClickListener(this);
	okButton.setEnabled(false);

	cancelButton = (Button) findViewById(R.id.cancelButton);
	cancelButton.setOnClickListener(this);

	pinEditText = (EditText) findViewById(R.id.pinEditText);
	pinEditText.addTextChangedListener(this);

	showKeyboard(pinEditText);

	registerFocusableView(okButton);
	registerFocusableView(cancelButton);

	// The filters keep the field to digits only and at most 8 characters.
	InputFilter[] filters = { new DigitOnlyFilter(), new InputFilter.LengthFilter(8) };

	pinEditText.setFilters(filters);
	pinEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());

	ImageButton leftImageButton = (ImageButton) findViewById(R.id.switchLeftImageButton);
	leftImageButton.setVisibility(View.GONE);

	// right switch is not visible on this screen
	ImageButton rightImageButton = (ImageButton) findViewById(R.id.switchRightImageButton);
	rightImageButton.setVisibility(View.GONE);

	TextView titleText = (TextView) findViewById(R.id.titleTextView);
	titleText.setText(R.string.pin);
	ImageView titleImage = (ImageView) findViewById(R.id.titleImageView);
	titleImage.setImageResource(R.drawable.lock);

	enableTimeout(new Intent(this, TimeoutActivity.class));

    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {

	SmartDialog dialog;
	switch (dialogId) {
	case DIALOG_ID_EXIT:
	    dialog = new PopupDialog(dialogId, this, PopupType.QUESTION_POPUP, this);
	    ((PopupDialog) dialog).setTitleAndText(R.string.exit, R.string.exit_confirm);
	    break;
	case DIALOG_ID_PIN_HINT:
	    dialog = new PinHintDialog(dialogId, this);
	    dialog.setListener(this);
	    break;
	default:
	    throw new IllegalArgumentException("no dialog with id:" + dialogId);
	}

	// prepare dialog
	onPrepareDialog(dialogId, dialog);

	return dialog;
    }

    @Override
    protected void onDialogShown(int id, SmartDialog dialog) {
	switch (id) {
	case DIALOG_ID_PIN_HINT:
	    // Positions are computed from the PIN as it is when the dialog is shown, not when OK was
	    // pressed.
	    PinPosition positions = ((MobileIDApplication) this.getApplicationContext()).getChallengeHandler()
		    .computePinPosition(pinEditText.getText().toString());
	    ((PinHintDialog) dialog).setHint(positions);
	    break;
	default:
	    break;
	}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

	if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
	    // ask user what to do
	    showDialog(DIALOG_ID_EXIT);
	    return true;
	}
	return false;
    }

    @Override
    public void onClick(View v) {
	if (v == cancelButton) {
	    // ask user what to do
	    showDialog(DIALOG_ID_EXIT);
	}

	if (v == okButton) {
	    // provide user with help
	    showDialog(DIALOG_ID_PIN_HINT);

	}

    }

    @Override
    public void afterTextChanged(Editable s) {
	// This enables OK at 4 to 8 digits; for example, "123" keeps it disabled and "1234" enables
	// it.
	if (s.length() >= MIN_PIN_LENGTH) {
	    okButton.setEnabled(true);
	} else {
	    okButton.setEnabled(false);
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

    @Override
    public void onPositive(int dialogId, Object param) {
	switch (dialogId) {
	case DIALOG_ID_PIN_HINT:
	    // go to authentication activity
	    startActivity(new Intent(this, AuthenticationActivity.class));
	default:
	    // finish this activity
	    finish();
	    break;
	}

    }

    @Override
    public void onNegative(int dialogId, Object param) {
	pinEditText.setText("");
	// disable ok button
	this.okButton.setEnabled(false);
    }

}
