/*
 * Selects PopupDialog buttons: acknowledge only for INFO, confirm and cancel otherwise.
 */
package pl.sytarix.smartforms;

public enum PopupType {
	INFO_POPUP, QUESTION_POPUP
}
