/*
 * Edit field for digit strings grouped with a single-character separator, for example "1234-5678".
 * configure must be called first. onKey handles the digit and delete keys itself: it strips every
 * separator, edits the bare digits, then reinserts a separator after each full group.
 * getSeparatedText and getFormattedLength report the digits without separators.
 */
package pl.sytarix.smartforms;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.widget.EditText;

public class SeparatedEditText extends EditText implements OnKeyListener {

	private StringBuffer separator;
	private int groupSize;
	private final int ignoredKeyCodes[] = { KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
			KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_SHIFT_RIGHT };
	/**
	 * Zero means configure has not run, and onKey then throws.
	 */
	private int maxLength = 0;

	public SeparatedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOnKeyListener(this);
	}

	public SeparatedEditText(Context context) {
		super(context);
		this.setOnKeyListener(this);
	}

	public SeparatedEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setOnKeyListener(this);
	}

	/**
	 * Orders the selection ends first. For a backspace with no selection, it moves back one
	 * character, and one more if that lands on a separator. In "1234-5" with the caret at 5, this
	 * deletes "4-".
	 */
	private final void deleteSelection(boolean backSpace) {
		int start = this.getSelectionStart();
		int end = this.getSelectionEnd();
		if (end < start) {
			int tmp = end;
			end = start;
			start = tmp;
		}
		if (backSpace) {
			if (start == end) {
				if (start > 0) {
					start--;
				}
				if (start > 0 && this.getText().charAt(start) == separator.charAt(0)) {
					start--;
				}
			}
		}
		if (end > start) {
			getText().replace(start, end, "");
		}
	}

	/**
	 * Counts only the digits. For example, "1234-56" gives 6.
	 */
	public final int getFormattedLength() {
		Editable ret = getSeparatedText();
		return ret.length();
	}

	public final Editable getSeparatedText() {
		SpannableStringBuilder ret;
		ret = new SpannableStringBuilder(this.getText());
		removeSeparators(ret);
		return ret;
	}

	private final void insertSeparators() {
		Editable e = getText();
		// Each inserted separator lengthens the text, hence the step of groupSize + 1. With a
		// group size of 4, "123456789" becomes "1234-5678-9".
		for (int i = groupSize; i < e.length(); i = i + groupSize + 1) {
			e.insert(i, separator);
		}
	}

	/**
	 * After a deletion the index steps back so that the character that moved into the current
	 * position is checked too.
	 */
	private final void removeSeparators(Editable e) {
		for (int i = 0; i < e.length(); i++) {
			if (e.charAt(i) == separator.charAt(0)) {
				e.delete(i, i + 1);
				i--;
			}
		}
	}

	/**
	 * This must run before any key is handled. The length filter also allows room for the
	 * separators. With maxLength 8 and a group size of 4, the limit is 8 + 7/4 = 9, which fits
	 * "1234-5678".
	 */
	public final void configure(char separator, int maxLength, int groupSize) {
		this.maxLength = maxLength;
		this.separator = new StringBuffer().append(separator);
		this.groupSize = groupSize;
		this.setFilters(new InputFilter[] { new DigitOnlyFilter(separator), new InputFilter.LengthFilter(maxLength + (maxLength - 1) / this.groupSize) });
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// This guards against keys arriving before configure.
		if (maxLength == 0) {
			throw new IllegalStateException("setParams must be invoked");
		}
		if (event.getAction() != KeyEvent.ACTION_DOWN) {
			return false;
		}
		// Navigation, back and shift keys go to default handling.
		for (int i = 0; i < ignoredKeyCodes.length; i++) {
			if (keyCode == ignoredKeyCodes[i]) {
				return false;
			}
		}

		if (keyCode == KeyEvent.KEYCODE_DEL) {
			deleteSelection(true);
			removeSeparators(this.getText());
			insertSeparators();
		}
		if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
			int selStart = this.getSelectionStart();
			int selEnd = this.getSelectionEnd();
			Editable unformattedText = new SpannableStringBuilder(this.getText());
			removeSeparators(unformattedText);
			boolean canType = true;
			// With no selection and all maxLength digits present, further digits are ignored. With
			// a selection, typing replaces it.
			if ((selStart == selEnd) && (unformattedText.length() == maxLength)) {
				canType = false;
			}
			if (canType) {
				deleteSelection(false);
				removeSeparators(this.getText());
				if (this.getText().length() < maxLength) {
					// KEYCODE_1 - 1 equals KEYCODE_0, so this maps a key code to its digit. For
					// example, KEYCODE_7 gives '7'.
					char c = (char) ('0' + (keyCode - KeyEvent.KEYCODE_1 + 1));
					StringBuffer digit = new StringBuffer().append(c);
					this.getText().insert(this.getSelectionStart(), digit);
				}
				insertSeparators();
			}
		}
		// Every key-down that reaches here is consumed, including keys other than digits and
		// delete.
		return true;
	}
}
