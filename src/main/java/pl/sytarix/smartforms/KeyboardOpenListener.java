/*
 * Opens the given keyboard on click. attachTo sets it on the edited field.
 */
package pl.sytarix.smartforms;

import android.view.View;

class KeyboardOpenListener implements View.OnClickListener {

	private CustomKeyboard keyboard;

	protected KeyboardOpenListener(CustomKeyboard parent, CustomKeyboard keyboard) {
		this.keyboard = keyboard;
	}

	@Override
	public void onClick(View v) {
		keyboard.show();
	}
}
