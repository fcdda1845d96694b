/*
 * Shows the PIN hint picked by a PinPosition and asks, with yes and no buttons, whether it is
 * correct. The row selects a background image and the column selects an overlay image. setHint
 * must be called before the dialog is prepared, because onPrepare reads both indexes.
 */
package pl.sytarix.bossamobileid.gui.dialogs;

import android.widget.ImageView;

import otp.challenge.PinPosition;
import pl.sytarix.bossamobileid.R;
import pl.sytarix.smartforms.SmartActivity;
import pl.sytarix.smartforms.SmartDialog;

public class PinHintDialog extends SmartDialog {

	private PinPosition hint;
	/**
	 * The row must be in 0..5, since it indexes the six backgrounds. The column must be in 0..7,
	 * since it indexes the eight images.
	 */
	private int[] hintBackgrounds = { R.drawable.clueback0, R.drawable.clueback1, R.drawable.clueback2, R.drawable.clueback3, R.drawable.clueback4, R.drawable.clueback5 };
	private int[] hintImages = { R.drawable.clue0, R.drawable.clue1, R.drawable.clue2, R.drawable.clue3, R.drawable.clue4, R.drawable.clue5, R.drawable.clue6, R.drawable.clue7 };

	public PinHintDialog(int dialogId, SmartActivity parent) {
		super(dialogId, parent);
		setCustomView(R.layout.pinhint_dialog);
		setIconResource(R.drawable.hint);
		setTitle(R.string.pinhint_iscorrect);
		setPositiveButton(R.string.yes);
		setNegativeButton(R.string.no);
	}

	public void setHint(PinPosition hint) {
		this.hint = hint;
	}

	@Override
	public void onPrepare() {
		ImageView img1 = (ImageView) findViewById(R.id.pinHintImageView1);
		ImageView img2 = (ImageView) findViewById(R.id.pinHintImageView2);
		// This reads the hint given by setHint. Both indexes are used directly, with no range
		// check here.
		int back = hintBackgrounds[hint.row];
		int clue = hintImages[hint.column];
		img1.setImageResource(back);
		img2.setImageResource(clue);
	}
}
