/*
 * Base activity that puts a CustomKeyboard over every content view it is given and watches for
 * user inactivity. Each setContentView overload creates a fresh keyboard, so setContentView must
 * run before any key event, save or restore, since those use the keyboard. enableTimeout turns on
 * the inactivity check. After that, touch, key, trackball and activity-result events refresh
 * lastActivityTime, and TimeoutHandler polls it once per second between onResume and onPause.
 */
package pl.sytarix.smartforms;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import java.security.InvalidParameterException;

import app.log.MobileLog;
import pl.sytarix.bossamobileid.R;

public class SmartActivity extends Activity {

	private CustomKeyboard keyboard;
	private View contentView;
	/**
	 * Read by TimeoutHandler to measure idle time, which is why it is package-visible.
	 */
	long lastActivityTime = System.currentTimeMillis();
	Handler timeoutHandler;
	Intent timeoutIntent;
	private TimeoutHandler timeoutCallback;
	/**
	 * The default of 180 seconds holds until enableTimeout reads config_timeout.
	 */
	int timeoutSeconds = 180;

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (timeoutIntent != null) {
			updateLastActivity();
		}
		int keyCode = event.getKeyCode();
		// The menu key is swallowed, and it is still counted as activity.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		// Back closes an open keyboard instead of reaching the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && keyboard.isVisible()) {
			keyboard.hide();
		} else
			super.dispatchKeyEvent(event);
		return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		super.dispatchTouchEvent(ev);
		if (timeoutIntent != null) {
			updateLastActivity();
		}
		return false;
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent ev) {
		super.dispatchTrackballEvent(ev);
		if (timeoutIntent != null) {
			updateLastActivity();
		}
		return false;
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (timeoutIntent != null) {
			updateLastActivity();
		}
		onSmartResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
		PackageInfo pi = null;
		try {
			pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
		}
		// The title is the app name followed by " v" and the package version name.
		setTitle(new StringBuilder(getString(R.string.app_name)).append(" v").append(pi.versionName));
	}

	protected void onDialogShown(int id, SmartDialog smartDialog) {
	}

	@Override
	protected final void onPrepareDialog(int id, Dialog dialog) {
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Message.obtain() carries what = 0, so this cancels the pending one-second poll until
		// onResume restarts it.
		if (timeoutHandler != null)
			timeoutHandler.removeMessages(0);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		keyboard.restoreState(savedInstanceState);
		// getLong returns 0 for a missing key. The saved time is used only when timeout is enabled
		// and a value was saved, so idle time carries across recreation.
		long rescuedActivityTime = savedInstanceState.getLong("SmartActivity:lastSeenActivityTime");
		if ((timeoutIntent != null) && (rescuedActivityTime > 0)) {
			lastActivityTime = rescuedActivityTime;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (timeoutIntent != null) {
			// This sends the first poll at once. TimeoutHandler then reschedules itself every
			// second.
			timeoutHandler.sendMessage(Message.obtain());
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("SmartActivity:isKeyboardShown", keyboard.isVisible());
		if (timeoutIntent != null) {
			outState.putLong("SmartActivity:lastSeenActivityTime", lastActivityTime);
		}
		super.onSaveInstanceState(outState);
	}

	protected void onSmartResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void setContentView(int layoutResID) {
		LayoutInflater li = LayoutInflater.from(this);
		// The inflated view is kept in contentView before the keyboard layer is added above it.
		contentView = li.inflate(layoutResID, null);
		super.setContentView(contentView);
		keyboard = new CustomKeyboard(this);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		keyboard = new CustomKeyboard(this);

	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		keyboard = new CustomKeyboard(this);
	}

	public final void enableTimeout(Intent timeoutIntent) {
		try {
			timeoutSeconds = Integer.parseInt(getString(R.string.config_timeout));
			MobileLog.warn(this, "Timeout monitoring set up to:" + timeoutSeconds);
		} catch (NumberFormatException e) {
			// A non-numeric config_timeout is passed to MobileLog.errorAndThrow along with the
			// parse error.
			MobileLog.errorAndThrow(this, "config_timeout string not a number", e);
		}
		this.timeoutIntent = timeoutIntent;
		// The null token only fills the constructor's marker parameter.
		timeoutCallback = new TimeoutHandler(this, null);
		timeoutHandler = new Handler(timeoutCallback);
	}

	protected boolean isPortrait() {
		Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int currentorientation = d.getOrientation();
		// Rotation 0 counts as portrait. Any other rotation counts as landscape.
		return currentorientation == 0;
	}

	protected void hideKeyboard() {
		keyboard.hide();
	}

	protected void showKeyboard(EditText editText, View viewToHide, boolean hideInPortrait, boolean hideInLandscape) {
		// The two overloads that take viewToHide reject null. Only the single-argument overload
		// attaches without a companion, which disables companion toggling.
		if (viewToHide == null) {
			throw new InvalidParameterException("viewToHide is null");
		}
		keyboard.attachTo(editText, viewToHide, hideInPortrait, hideInLandscape);
	}

	protected void showKeyboard(EditText editText, View viewToHide) {
		if (viewToHide == null) {
			throw new InvalidParameterException("viewToHide is null");
		}
		// Defaults to hiding the companion in both orientations.
		keyboard.attachTo(editText, viewToHide, true, true);
	}

	protected void showKeyboard(EditText editText) {
		keyboard.attachTo(editText, null, true, true);
	}

	protected void registerFocusableView(View v) {
		// attachTo must have run through a showKeyboard overload first, or addFocusableView throws
		// IllegalStateException.
		keyboard.addFocusableView(v);
	}

	void updateLastActivity() {
		lastActivityTime = System.currentTimeMillis();
	}
}
