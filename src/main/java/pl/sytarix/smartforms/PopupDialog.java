/*
 * Dialog preset with one of two button layouts chosen by PopupType. The optional listener is
 * stored after the basic setup. setTitleAndText and setTitleWithIcon return the dialog, so calls
 * can be chained.
 */
package pl.sytarix.smartforms;

import pl.sytarix.bossamobileid.R;

public class PopupDialog extends SmartDialog {

	public PopupDialog(int dialogId, SmartActivity parent, PopupType configuration) {
		super(dialogId, parent);
		// INFO_POPUP gets only an acknowledge button. Any other type gets confirm and cancel
		// buttons with a question icon.
		if (configuration == PopupType.INFO_POPUP) {
			setPositiveButton(R.string.smartpopup_acknowledge);
			setIconResource(R.drawable.smart_dialog_info);
		} else {
			setPositiveButton(R.string.smartpopup_confirm);
			setNegativeButton(R.string.smartpopup_cancel);
			setIconResource(R.drawable.smart_dialog_question);
		}
	}

	public PopupDialog(int dialogId, SmartActivity parent, PopupType configuration, SmartDialogListener listener) {
		this(dialogId, parent, configuration);
		this.listener = listener;
	}

	public SmartDialog setTitleAndText(int titleId, int bodyId) {
		setTitle(titleId);
		setAlignedText(getContext().getText(bodyId), TextAlignment.CENTER);
		return this;
	}

	public SmartDialog setTitleWithIcon(int titleId, IconType type) {
		setTitle(titleId);
		// This maps the icon type by ordinal. For example, WARN_ICON has ordinal 3 and selects
		// smart_dialog_warn.
		setIconResource(iconIds[type.ordinal()]);
		return this;
	}

	/**
	 * The order must stay in line with the IconType constants, since setTitleWithIcon indexes this
	 * array by ordinal.
	 */
	private int[] iconIds = { R.drawable.smart_dialog_info, R.drawable.smart_dialog_question, R.drawable.smart_dialog_info_cancel, R.drawable.smart_dialog_warn, R.drawable.smart_dialog_error };
}
