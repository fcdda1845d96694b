/*
 * Receives a dialog's result, meaning which button ended it, with its id and data.
 */
package pl.sytarix.smartforms;

public interface SmartDialogListener {
	void onPositive(int dialogId, Object data);

	void onNegative(int dialogId, Object data);
}
