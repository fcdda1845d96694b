/*
 * Provides an on-screen digit keyboard laid over a whole activity or dialog. The keyboard sends
 * its key presses to whichever view currently has focus. attachTo binds it to a field, and a click
 * on that field calls show through KeyboardOpenListener. While shown, the registered focusable
 * views lose focusability, and a companion view may be hidden depending on orientation. hide
 * reverses both. The visible flag stays true from the start of the show animation until hide
 * begins, and restoreState reapplies that state without animating.
 */
package pl.sytarix.smartforms;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import java.util.ArrayList;

import pl.sytarix.bossamobileid.R;

class CustomKeyboard implements View.OnClickListener, View.OnLongClickListener, Animation.AnimationListener {
	private ImageButton hideButton;
	private ImageButton deleteButton;
	private View keyboardView;

	private int digitButtonIds[] = { R.id.keyboardButton0, R.id.keyboardButton1, R.id.keyboardButton2, R.id.keyboardButton3, R.id.keyboardButton4, R.id.keyboardButton5, R.id.keyboardButton6,
			R.id.keyboardButton7, R.id.keyboardButton8, R.id.keyboardButton9 };
	private Button[] digitButtons;
	/**
	 * These views are made non-focusable while the keyboard is up and focusable again on hide.
	 * They are added only through addFocusableView.
	 */
	private ArrayList focusableViews;

	private Animation showAnimation;
	private Animation hideAnimation;
	private Animation viewShowAnimation;
	private Animation viewHideAnimation;

	private SmartActivity activity;
	private Dialog dialog;
	private View companionView;
	/**
	 * Becomes true as soon as show starts and false when hide starts, even while the hide
	 * animation is still running.
	 */
	private boolean visible;
	private KeyboardOpenListener openKeyboardListener;
	private boolean hideInLandscape;
	private boolean hideInPortrait;
	/**
	 * This is set by attachTo and is the precondition for addFocusableView.
	 */
	private boolean initialized;

	private void initViews(Context c) {
		focusableViews = new ArrayList<Object>();
		LayoutInflater inflater = LayoutInflater.from(c);

		openKeyboardListener = new KeyboardOpenListener(this, this);
		keyboardView = inflater.inflate(R.layout.keyboard, null);
		// The layout starts invisible. show makes it visible and the end of the hide animation
		// makes it invisible again.
		keyboardView.setVisibility(View.INVISIBLE);

		digitButtons = new Button[digitButtonIds.length];
		for (int i = 0; i < digitButtonIds.length; i++) {
			digitButtons[i] = (Button) keyboardView.findViewById(digitButtonIds[i]);
			digitButtons[i].setOnClickListener(this);
		}
		hideButton = (ImageButton) keyboardView.findViewById(R.id.keyboardHideImageButton);
		hideButton.setOnClickListener(this);
		hideButton.setFocusable(false);

		deleteButton = (ImageButton) keyboardView.findViewById(R.id.keyboardDeleteImageButton);
		deleteButton.setOnClickListener(this);
		deleteButton.setFocusable(false);

		showAnimation = AnimationUtils.loadAnimation(c, R.anim.keyboard_show);
		hideAnimation = AnimationUtils.loadAnimation(c, R.anim.keyboard_hide);
		viewShowAnimation = AnimationUtils.loadAnimation(c, R.anim.view_show);
		viewHideAnimation = AnimationUtils.loadAnimation(c, R.anim.view_hide);
		hideAnimation.setAnimationListener(this);
		showAnimation.setAnimationListener(this);
	}

	protected CustomKeyboard(SmartActivity parent) {
		this.activity = parent;
		initViews(parent);
		// The keyboard layer fills the activity window on top of its content, so it appears over
		// the existing layout.
		parent.addContentView(keyboardView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	protected CustomKeyboard(SmartActivity parent, Dialog dialog) {
		this.activity = parent;
		this.dialog = dialog;
		// The dialog's own context inflates the layout, and the layer is added to that dialog's
		// window instead of the activity's.
		initViews(dialog.getContext());
		dialog.addContentView(keyboardView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	protected boolean isVisible() {
		return visible;
	}

	protected void show() {
		if (visible) {
			return;
		}
		// The view must be made visible before the animation starts, or the slide-in would not be
		// seen.
		keyboardView.setVisibility(View.VISIBLE);
		keyboardView.startAnimation(showAnimation);
		visible = true;
		setFocusableViews(false);
		if (shouldToggleCompanion()) {
			if (companionView.getVisibility() == View.VISIBLE) {
				companionView.setVisibility(View.INVISIBLE);
				companionView.startAnimation(viewHideAnimation);
			}
		}
	}

	/**
	 * When show finishes, the companion is hidden again in case the view animation left it
	 * showing. When hide finishes, the keyboard view is finally made invisible, since hide only
	 * started the animation.
	 */
	public void onAnimationEnd(Animation animation) {
		if (animation == showAnimation) {
			if (companionView != null && shouldToggleCompanion()) {
				companionView.setVisibility(View.INVISIBLE);
			}
		}
		if (animation == hideAnimation) {
			keyboardView.setVisibility(View.INVISIBLE);
		}
	}

	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onClick(View v) {
		// The hide button never matches the delete or digit buttons, so after hiding nothing is
		// dispatched for it.
		if (v == hideButton) {
			hide();
		}

		View whichToForward;
		if (dialog != null) {
			whichToForward = dialog.getCurrentFocus();
		} else
			whichToForward = activity.getCurrentFocus();

		// With nothing focused, key presses are dropped.
		if (whichToForward == null) {
			return;
		}

		if (v == deleteButton) {
			KeyEvent ke = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
			whichToForward.dispatchKeyEvent(ke);
			return;
		} else {
			for (int i = 0; i < digitButtonIds.length; i++) {
				if (v == digitButtons[i]) {
					// This relies on digitButtonIds running from 0 to 9 in order and on the key
					// codes for 0 to 9 being consecutive. For example, index 7 sends KEYCODE_7.
					// Only the key-down event is sent.
					KeyEvent ke = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + i);
					whichToForward.dispatchKeyEvent(ke);
				}
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		show();
		return true;
	}

	/**
	 * The flag is read under the key that SmartActivity.onSaveInstanceState writes. A missing key
	 * reads as false, and nothing changes.
	 */
	protected void restoreState(Bundle savedInstanceState) {
		boolean isKeyboardShown = savedInstanceState.getBoolean("SmartActivity:isKeyboardShown");
		if (isKeyboardShown) {
			if (shouldToggleCompanion()) {
				companionView.setVisibility(View.INVISIBLE);
			}
			setFocusableViews(false);
			keyboardView.setVisibility(View.VISIBLE);
			visible = true;
		}
	}

	public void attachTo(EditText view, View viewToHide, boolean hideInPortrait, boolean hideInLandscape) {
		initialized = true;
		this.hideInPortrait = hideInPortrait;
		this.hideInLandscape = hideInLandscape;
		view.setOnClickListener(openKeyboardListener);
		// With no input type, the field no longer brings up the system soft keyboard. A click
		// opens this keyboard instead.
		view.setInputType(InputType.TYPE_NULL);
		this.companionView = viewToHide;
	}

	private void setFocusableViews(boolean b) {
		for (Object o : focusableViews) {
			((View) o).setFocusable(b);
		}
	}

	public void addFocusableView(View v) {
		if (!initialized) {
			throw new IllegalStateException("setKeyboard was not invoked");
		}
		focusableViews.add(v);
	}

	/**
	 * This decides by the current orientation. For example, with hideInPortrait true and
	 * hideInLandscape false, the companion is hidden only in portrait. Without a companion it
	 * always returns false.
	 */
	private boolean shouldToggleCompanion() {
		if (companionView == null) {
			return false;
		}
		if (hideInLandscape && !activity.isPortrait()) {
			return true;
		}
		if (hideInPortrait && activity.isPortrait()) {
			return true;
		}
		return false;
	}

	protected void hide() {
		if (!visible) {
			return;
		}
		// The view stays visible until onAnimationEnd handles hideAnimation.
		keyboardView.startAnimation(hideAnimation);
		setFocusableViews(true);
		if (shouldToggleCompanion()) {
			companionView.setVisibility(View.VISIBLE);
			companionView.startAnimation(viewShowAnimation);
		}
		visible = false;
	}

}
