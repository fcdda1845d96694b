/*
 * Shows one info popup through the Activity's managed dialogs. showDialog leads to onCreateDialog,
 * whose PopupDialog reports its button back to this activity, and onPositive then finishes it.
 */
package pl.sytarix.bossamobileid.gui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import pl.sytarix.bossamobileid.R;
import pl.sytarix.smartforms.PopupDialog;
import pl.sytarix.smartforms.PopupType;
import pl.sytarix.smartforms.SmartActivity;
import pl.sytarix.smartforms.SmartDialogListener;

/**
 * Started by SmartActivity's timeout: tells the user that the session ended for inactivity and
 * closes once that is acknowledged.
 */
public class TimeoutActivity extends SmartActivity implements SmartDialogListener {

    /**
     * The id given to showDialog, handed to the PopupDialog and passed back as dialogId to the
     * listener calls.
     */
    private static final int DIALOG_TIMEOUT = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// An empty view: SmartActivity builds its keyboard here, and saving state reads it.
	setContentView(new View(this));

	// A restored activity gets its shown dialog back from the saved state.
	if (savedInstanceState == null)
	    showDialog(DIALOG_TIMEOUT);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
	// This activity is both the dialog's context and its listener.
	PopupDialog dialog = new PopupDialog(dialogId, this, PopupType.INFO_POPUP, this);
	dialog.setTitleAndText(R.string.timeout, R.string.timeout_message);
	return dialog;
    }

    /**
     * Finishes for any dialog id, since this activity shows only one dialog.
     */
    public void onPositive(int dialogId, Object data) {
	finish();
    }

    public void onNegative(int dialogId, Object data) {
	// An INFO popup has no negative button.
    }

}
