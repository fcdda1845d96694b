/*
 * Checks the inactivity timeout. A PIN screen left idle finishes with result code 65535 and starts
 * TimeoutActivity. That activity's dialog shows the timeout title and finishes on OK.
 */
package pl.sytarix.bossamobileid.gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import pl.sytarix.bossamobileid.R;

public class TimeoutTest extends SeededScreen {

    @Test
    public void idleScreensEndInTimeoutActivity() {
	PinActivity a = Robolectric.buildActivity(PinActivity.class).setup().get();
	idle(100000);
	// input restarts the count
	a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	// After the touch, 179 s of quiet must not end the screen, while 181 s must, so the limit lies
	// between the two.
	idle(179000);
	assertFalse(a.isFinishing());
	// checks run once a second
	idle(2000);
	assertTrue(a.isFinishing());
	assertEquals(65535, shadowOf(a).getResultCode());
	Intent timeout = shadowOf(a).getNextStartedActivity();
	assertEquals(TimeoutActivity.class.getName(), timeout.getComponent().getClassName());

	// The intent the PIN screen started is the one used to launch the timeout screen.
	TimeoutActivity t = Robolectric.buildActivity(TimeoutActivity.class, timeout).setup().get();
	TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.smartdialog_title);
	assertEquals(t.getString(R.string.timeout), title.getText().toString());
	click(R.id.smartdialog_button_positive);
	assertTrue(t.isFinishing());
    }
}
