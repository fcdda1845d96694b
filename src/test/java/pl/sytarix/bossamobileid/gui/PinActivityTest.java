/*
 * Checks the PIN screen's path. A three-digit entry leaves OK disabled and the four-digit PIN
 * enables it. Pressing OK shows a hint dialog whose two images carry the row and column a twin
 * handler computes for the PIN. Cancelling clears the field and disables OK again, while
 * confirming opens AuthenticationActivity and finishes the PIN screen.
 */
package pl.sytarix.bossamobileid.gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import otp.challenge.ChallengeHandler;
import otp.challenge.PinPosition;
import pl.sytarix.bossamobileid.R;

public class PinActivityTest extends SeededScreen {

    /**
     * Resolves the resource the view's drawable was created from to its entry name, e.g. "clue"
     * plus a column, so the check depends on names, not bitmaps.
     */
    private String image(int id) {
	ImageView view = ShadowDialog.getLatestDialog().findViewById(id);
	return view.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void pinHintLeadsToAuthentication() {
	PinActivity a = Robolectric.buildActivity(PinActivity.class).setup().get();
	EditText pin = a.findViewById(R.id.pinEditText);
	pin.setText("123");
	assertFalse(a.findViewById(R.id.okButton).isEnabled());
	pin.setText(PIN);
	assertTrue(a.findViewById(R.id.okButton).isEnabled());
	a.findViewById(R.id.okButton).performClick();

	// The twin shares the app's seed and PIN, so it must compute the same position the dialog
	// shows.
	PinPosition hint = twin(new ChallengeHandler()).computePinPosition(PIN);
	assertEquals("clueback" + hint.row, image(R.id.pinHintImageView1));
	assertEquals("clue" + hint.column, image(R.id.pinHintImageView2));
	assertEquals("hint", image(R.id.smartdialog_icon));
	assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.smartdialog_icon).isShown());

	click(R.id.smartdialog_button_negative);
	assertEquals("", pin.getText().toString());
	assertFalse(a.findViewById(R.id.okButton).isEnabled());

	pin.setText(PIN);
	a.findViewById(R.id.okButton).performClick();
	click(R.id.smartdialog_button_positive);
	assertEquals(AuthenticationActivity.class.getName(),
		shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	assertTrue(a.isFinishing());
    }
}
