/*
 * The order matters: ordinals index PopupDialog.iconIds.
 */
package pl.sytarix.smartforms;

public enum IconType {
	INFO_ICON, QUESTION_ICON, CANCEL_ICON, WARN_ICON, ERROR_ICON
}
