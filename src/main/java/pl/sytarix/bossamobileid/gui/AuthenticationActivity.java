/*
 * Shows a one-time password and regenerates it on a fixed cycle, driven by a Handler message that
 * reschedules itself and also advances a progress bar. onResume starts the cycle. onPause removes
 * pending messages and stops any speech, so ticks run only while the activity is in the
 * foreground. The token can be spoken digit by digit through the application's shared DigitSpeaker
 * or copied from a context menu, and it is kept across recreation through the saved state.
 */
package pl.sytarix.bossamobileid.gui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import pl.sytarix.bossamobileid.DigitSpeaker;
import pl.sytarix.bossamobileid.MobileIDApplication;
import pl.sytarix.bossamobileid.R;
import pl.sytarix.smartforms.SmartActivity;

public class AuthenticationActivity extends SmartActivity implements
	Handler.Callback, View.OnClickListener {

    public boolean handleMessage(Message msg) {

	// With a maximum of 119 and a tick every 500 ms, the bar climbs from 0 to 119 over 119 ticks,
	// and the 120th tick regenerates the token, so the cycle lasts 60 seconds.
	int position = progressBar.getProgress() + 1;

	if (position > progressBar.getMax()) {
	    String token = ((MobileIDApplication) getApplicationContext())
		    .getChallengeHandler().generateOtp();

	    showToken(token);

	    position = 0;
	}

	progressBar.setProgress(position);

	Message message = Message.obtain();
	// Each tick schedules the next one; Message.obtain leaves what at 0, which is the value
	// removeMessages(0) in onPause cancels.
	timer.sendMessageDelayed(message, 500);

	return false;
    }

    private void showToken(String token) {
	this.token = token;

	StringBuffer text = new StringBuffer(token);

	// The token needs at least six characters or insert throws; for example, 123456789 is shown as
	// 123-456-789.
	text.insert(3, '-');
	text.insert(7, '-');

	tokenView.setText(text);
    }

    public void onClick(View v) {

	if (v == nextButton) {
	    Intent intent = new Intent(this, AuthorizationActivity.class);
	    startActivity(intent);
	    finish();
	}

	// Speaks the raw token without dashes; DigitSpeaker throws if the token is not numeric.
	if (v == speakButton)
	    speaker.speak(token);

    }

    public boolean onContextItemSelected(MenuItem item) {
	ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

	switch (item.getItemId()) {

	case R.id.contextMenuCopy: {
	    // Copies the displayed text, dashes included.
	    clipboard.setText(tokenView.getText());
	    return true;
	}

	}

	return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	setContentView(R.layout.authentication_activity);

	progressBar = (ProgressBar) findViewById(R.id.AuthenticationProgressBar);
	progressBar.setMax(119);

	ImageButton leftImgButton = (ImageButton) findViewById(R.id.switchLeftImageButton);
	leftImgButton.setVisibility(View.GONE);

	speakButton = (Button) findViewById(R.id.speakButton);
	speakButton.setOnClickListener(this);

	tokenView = (TextView) findViewById(R.id.AuthenticationTokenTextView);
    registerForContextMenu(tokenView);

    leftImgButton = (ImageButton) findViewById(R.id.switchLeftImageButton);
    leftImgButton.setVisibility(View.GONE);

    nextButton = (ImageButton) findViewById(R.id.switchRightImageButton);
	nextButton.setOnClickListener(this);

	TextView titleView = (TextView) findViewById(R.id.titleTextView);
	titleView.setText(R.string.authenticate);

	ImageView imageView = (ImageView) findViewById(R.id.titleImageView);
	imageView.setImageResource(R.drawable.authenticate);

	MobileIDApplication app = (MobileIDApplication) getApplicationContext();

	speaker = app.getSpeaker();
	timer = new Handler(this);
	// The timer handler is created before onResume sends the first tick to it.
	enableTimeout(new Intent(this, TimeoutActivity.class));

	showToken(app.getChallengeHandler().generateOtp());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
    	    ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	getMenuInflater().inflate(R.menu.clipboard_menu, menu);
    	MenuItem item = menu.findItem(R.id.contextMenuPaste);
    	// Only the copy entry stays visible for the read-only token.
    	item.setVisible(false);
    }
    
    @Override
    public void onPause() {
	super.onPause();
	speaker.stop();
	timer.removeMessages(0);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
	super.onRestoreInstanceState(savedInstanceState);

	String token = savedInstanceState.getString(RESPONSE_KEY);

	// Replaces the token generated in onCreate, so the same password stays on screen after
	// recreation.
	if (token != null)
	    showToken(token);

    }

    @Override
    public void onResume() {
	super.onResume();

	Message message = Message.obtain();

	timer.sendMessageDelayed(message, 500);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

	if (token != null)
	    outState.putString(RESPONSE_KEY, token);

	super.onSaveInstanceState(outState);
    }

    private static final String RESPONSE_KEY = "RESPONSE";
    private ProgressBar progressBar;
    private TextView tokenView;
    private String token;
    private Handler timer;
    private DigitSpeaker speaker;
    private ImageButton nextButton;
    private Button speakButton;

}
