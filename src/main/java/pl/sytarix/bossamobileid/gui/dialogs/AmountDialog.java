/*
 * Asks for a whole positive amount of at most eight digits. The OK button is enabled only while
 * the field holds a value above zero. On OK, a nonzero expected amount must match the entered
 * value: a mismatch shows a toast and the dialog ends as not confirmed, while a match stores the
 * typed text in data. Both buttons dismiss the dialog and then clear the field, so the next
 * showing starts empty and with OK disabled.
 */
package pl.sytarix.bossamobileid.gui.dialogs;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import pl.sytarix.bossamobileid.R;
import pl.sytarix.smartforms.DigitOnlyFilter;
import pl.sytarix.smartforms.SmartActivity;
import pl.sytarix.smartforms.SmartDialog;
import pl.sytarix.smartforms.TextAlignment;

public class AmountDialog extends SmartDialog implements TextWatcher {

	/**
	 * Zero turns the match check in onPositive off, so any positive entry is accepted until
	 * setExpectedAmount gives a nonzero value.
	 */
	private long expectedAmount;
	private EditText amountField;
	private View buttonsPanel;

	public AmountDialog(int dialogId, SmartActivity parent) {
		super(dialogId, parent);
		setCustomView(R.layout.amount_dialog);
		amountField = (EditText) findViewById(R.id.amountEditText);
		amountField.setText("");
		this.setPositiveEnabled(false);
		amountField.addTextChangedListener(this);
		setIconResource(R.drawable.money);
		setAlignedMessage(R.string.enter_amount, TextAlignment.CENTER);
		setTitle(R.string.money_transfer_amount);
		setPositiveButton(R.string.ok);
		setNegativeButton(R.string.cancel);
		disableAutoDismiss();
		// Digits only, and at most 8 of them, so the largest value is 99999999 and Long.parseLong
		// on the text cannot overflow.
		amountField.setFilters(new InputFilter[] { new DigitOnlyFilter(), new InputFilter.LengthFilter(8) });
		buttonsPanel = findViewById(R.id.smartdialog_buttonspanel);
		setKeyboardBehavior(amountField, buttonsPanel, true, false);
	}

	public void setExpectedAmount(long amount) {
		this.expectedAmount = amount;
	}

	@Override
	public void afterTextChanged(Editable s) {
		// The length test comes first so that an empty field is never parsed. For example, "000"
		// parses to 0, so OK stays disabled.
		setPositiveEnabled(amountField.length() > 0 && Long.parseLong(amountField.getText().toString()) > 0);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onNegative() {
		// Marking the result as not confirmed before dismissWithResult makes the dismissal report
		// a cancel.
		positiveClicked = false;
		dismissWithResult();
		// The field is cleared only after dismissing, so the dialog is empty the next time it is
		// shown.
		amountField.setText("");
		this.setPositiveEnabled(false);
	}

	@Override
	public void onPositive() {
		long enteredAmount = Long.parseLong(amountField.getText().toString());
		// For example, with an expected 1500, typing "150" shows wrong_amount and reports not
		// confirmed. Typing "01500" parses to 1500, which matches, so data keeps the raw text
		// "01500".
		if (expectedAmount != 0 && enteredAmount != expectedAmount) {
			Toast.makeText(getContext(), R.string.wrong_amount, Toast.LENGTH_LONG).show();
			positiveClicked = false;
		} else {
			data = amountField.getText().toString();
		}
		dismissWithResult();
		amountField.setText("");
		this.setPositiveEnabled(false);
	}

	@Override
	public void onPrepare() {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
