/*
 * Input filter that accepts a typed or pasted chunk only when every character is a digit or the
 * optional separator. Any other character rejects the whole chunk.
 */
package pl.sytarix.smartforms;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;

public class DigitOnlyFilter implements InputFilter {

	/**
	 * When null, no separator is allowed and only digits pass.
	 */
	Character separator;

	public DigitOnlyFilter() {
	}

	public DigitOnlyFilter(char separator) {
		this.separator = separator;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		boolean valid = true;
		for (int i = start; i < end; i++) {
			if ((separator != null) && source.charAt(i) == separator) {
				continue;
			}

			if (source.charAt(i) > '9' || source.charAt(i) < '0') {
				valid = false;
				break;
			}
		}
		if (valid) {
			// Returning null tells the view to keep the source unchanged.
			return null;
		}
		// A rejected chunk is replaced by an empty value of matching kind, so pasting "12a"
		// inserts nothing.
		if (source instanceof Spanned) {
			return new SpannableString("");
		} else {
			return "";
		}
	}
}
