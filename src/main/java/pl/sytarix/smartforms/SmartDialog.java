/*
 * Builds a modal dialog from a shared layout in which the title, icon, message, custom view and
 * buttons stay hidden until their setters reveal them. Callers configure the dialog, then show()
 * requires at least one button, notifies the activity, runs onPrepare, writes the accumulated
 * message into its text view and resets the click result. A button click goes through onClick,
 * which records whether positive was pressed, dismisses unless auto-dismiss is off, and calls
 * onPositive or onNegative to pass dialogId and data to the listener. Input events refresh the
 * activity's last-activity time, and the back key and saved state go to the keyboard helper.
 */
package pl.sytarix.smartforms;

import android.app.Dialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.security.InvalidParameterException;

import pl.sytarix.bossamobileid.R;

public abstract class SmartDialog extends Dialog implements View.OnClickListener {
	private CustomKeyboard keyboardHelper;

	/**
	 * Passed to the activity on show and to every listener callback, so one listener can tell
	 * dialogs apart.
	 */
	protected int dialogId;

	// result
	protected boolean positiveClicked;

	// external listener
	protected SmartDialogListener listener;

	// data object
	protected Object data;

	private SmartActivity activity;

	private LinearLayout parentPanel;
	protected TextView titleView;
	protected View topPanel;
	protected ImageView iconView;
	protected TextView messageView;
	protected View textPanel;
	protected View bottomTextPanel;
	protected Button positiveButton;
	protected Button negativeButton;
	protected ViewGroup customViewContainer;
	protected View customView;

	/**
	 * Set by either button setter; show() throws while it is still false.
	 */
	protected boolean buttonsDefined;

	/**
	 * Built by setAlignedText and extended by appendMessage, but written to messageView only in
	 * show().
	 */
	private SpannableStringBuilder message;

	protected boolean dismissOnClick = true; // auto-dismissed on click by default

	public SmartDialog(int dialogId, SmartActivity activity) {
		super(activity);
		this.activity = activity;
		// Window features must be requested before content is set, so this comes before
		// setContentView.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		this.dialogId = dialogId;

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		super.setContentView(R.layout.smart_dialog);

		keyboardHelper = new CustomKeyboard(activity, this);

		// set all views

		parentPanel = (LinearLayout) findViewById(R.id.parentPanel);
		titleView = (TextView) findViewById(R.id.smartdialog_title);

		topPanel = findViewById(R.id.smartdialog_toppanel);
		// Each optional panel and both buttons start hidden, and the matching setters make them
		// visible.
		topPanel.setVisibility(View.GONE);

		iconView = (ImageView) findViewById(R.id.smartdialog_icon);

		messageView = (TextView) findViewById(R.id.smartdialog_text);
		textPanel = findViewById(R.id.smartdialog_textpanel);
		textPanel.setVisibility(View.GONE);
		TextView bottomTextView = (TextView) findViewById(R.id.smartdialog_bottomtext);

		bottomTextPanel = findViewById(R.id.smartdialog_bottomtextpanel);
		bottomTextPanel.setVisibility(View.GONE);

		positiveButton = (Button) findViewById(R.id.smartdialog_button_positive);
		positiveButton.setVisibility(View.GONE);
		negativeButton = (Button) findViewById(R.id.smartdialog_button_negative);
		negativeButton.setVisibility(View.GONE);

		customViewContainer = (ViewGroup) findViewById(R.id.smartdialog_customview);

		View masterView = getWindow().getDecorView();
		// Clearing the decor background and padding leaves only the layout's own drawing visible.
		masterView.setBackgroundDrawable(null);
		masterView.setPadding(0, 0, 0, 0);
	}

	public void setAlignedMessage(int text, TextAlignment alignment) {
		setAlignedText(getContext().getText(text), alignment);
	}

	public void setNegativeButton(int text) {
		CharSequence cs = getContext().getResources().getText(text);
		negativeButton.setText(cs);
		negativeButton.setVisibility(View.VISIBLE);
		negativeButton.setOnClickListener(this);
		buttonsDefined = true;
	}

	public boolean isPortrait() {
		return activity.isPortrait();
	}

	public void setCustomView(int id) {
		// Inflated without a parent, and any earlier custom view is removed, so the container
		// holds only this one.
		customView = LayoutInflater.from(getContext()).inflate(id, null);
		customViewContainer.removeAllViews();
		customViewContainer.addView(customView);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// back key hides the keyboard instead of reaching the dialog
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			keyboardHelper.hide();
		}
		else {
			super.dispatchKeyEvent(event);
		}
		// Runs for every key, including back, so any key press counts as user activity.
		activity.updateLastActivity();
		return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		super.dispatchTouchEvent(ev);
		activity.updateLastActivity();
		return false;
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent ev) {
		super.dispatchTrackballEvent(ev);
		activity.updateLastActivity();
		return false;
	}

	public void setIconResource(int resource) {
		iconView.setImageResource(resource);
		iconView.setVisibility(View.VISIBLE);
	}

	public void setLeftAlignedMessage(int text) {
		setAlignedText(getContext().getResources().getText(text), TextAlignment.LEFT);
	}

	@Override
	public final void onClick(View v) {
		// The flag is set before dismissing so that dismissWithResult can read it later; with
		// auto-dismiss disabled, the dialog stays open while the callback runs.
		if (v == positiveButton)
			positiveClicked = true;

		if (dismissOnClick)
			super.dismiss();

		if (v == positiveButton)
			onPositive();
		else
			onNegative();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		keyboardHelper.restoreState(savedInstanceState);
	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle state = super.onSaveInstanceState();
		// The keyboard's visibility is saved under this key, and restoring hands the whole bundle
		// to the helper.
		state.putBoolean("SmartActivity:isKeyboardShown", keyboardHelper.isVisible());
		return state;
	}

	@Override
	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		// Any call throws, whatever listener is passed.
		throw new RuntimeException("setOnDismissListener cannot be used - use setSmartOnDismissListener instead");
	}

	@Override
	public void setTitle(int title) {
		setTitle(getContext().getResources().getText(title));
		topPanel.setVisibility(View.VISIBLE);
	}

	@Override
	public void show() {
		if (!buttonsDefined) {
			throw new IllegalStateException("SmartDialog - no Buttons defined");
		}
		// let's notify activity
		activity.onDialogShown(dialogId, this);
		// let's allow preparation
		onPrepare();
		// Applied after onPrepare, so a subclass can still change the message there.
		messageView.setText(message);
		parentPanel.requestLayout();

		// Cleared on each show so that dismissWithResult does not report a result from an earlier
		// showing.
		positiveClicked = false;
		// and actually show the dialog
		super.show();
	}

	public void setMessage(int id) {
		// Creates an empty left-aligned message only when none exists; otherwise it appends, so
		// setMessage(a) then setMessage(b) gives a followed by b and keeps the first alignment.
		if (message == null)
			setAlignedText("", TextAlignment.LEFT);
		appendMessage(getContext().getText(id));
	}

	public void setPositiveButton(int text) {
		CharSequence cs = getContext().getResources().getText(text);
		positiveButton.setText(cs);
		positiveButton.setVisibility(View.VISIBLE);
		positiveButton.setOnClickListener(this);
		buttonsDefined = true;
	}

	public void appendMessage(CharSequence text) {
		// message is created by setAlignedText, which setMessage calls first on a dialog without one.
		if (message == null)
			throw new IllegalStateException("cannot append to empty message - use setMessage first");
		message.append(text);
	}

	protected void onPositive() {
		// A subclass that overrides this replaces the listener call unless it calls super.
		if (listener != null)
			listener.onPositive(dialogId, data);
	}

	protected void onPrepare() {} // subclasses may override

	public void disableAutoDismiss() {
		dismissOnClick = false;
	}

	@Override
	public void setTitle(CharSequence title) {
		titleView.setText(title);
		topPanel.setVisibility(View.VISIBLE);
	}

	protected void onNegative() {
		if (listener != null)
			listener.onNegative(dialogId, data);
	}

	public void setAlignedText(CharSequence text, TextAlignment alignment) {
		// Replaces any earlier message, dropping text that appendMessage added.
		message = new SpannableStringBuilder(text);

		// LEFT and RIGHT map to those gravities; every other alignment centres the text
		// horizontally.
		switch (alignment) {
			case LEFT: {
				messageView.setGravity(Gravity.LEFT);
				break;
			}
			default: {
				messageView.setGravity(Gravity.CENTER_HORIZONTAL);
				break;
			}
			case RIGHT: {
				messageView.setGravity(Gravity.RIGHT);
				break;
			}
		}
		textPanel.setVisibility(View.VISIBLE);
	}

	protected void dismissWithResult() {
		// Reports positive only if the positive button was clicked since the last show(); in every
		// other case, including no click at all, it reports negative.
		dismiss();

		if (listener == null)
			return;

		if (positiveClicked)
			listener.onPositive(dialogId, data);
		else
			listener.onNegative(dialogId, data);
	}

	public void setListener(SmartDialogListener listener) {
		this.listener = listener;
	}

	public void setPositiveEnabled(boolean enabled) {
		// Changes only the enabled state, so the button stays visible or hidden as its setter left
		// it.
		positiveButton.setEnabled(enabled);
	}

	/**
	 * Attaches the keyboard helper to the given edit text; viewToHide must not be null.
	 */
	public void setKeyboardBehavior(EditText editText, View viewToHide, boolean hideInPortrait, boolean hideInLandscape) {
		if (viewToHide == null)
			throw new InvalidParameterException("viewToHide is null");
		keyboardHelper.attachTo(editText, viewToHide, hideInPortrait, hideInLandscape);
	}
}
