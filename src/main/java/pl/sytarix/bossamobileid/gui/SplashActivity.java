/*
 * Shows an animated logo and plays an intro sound. After three seconds a Handler callback opens
 * the PIN screen if the application is seeded, or card activation if not, and then closes the
 * splash. Destroying the activity early cancels the pending message and releases the media player.
 */
package pl.sytarix.bossamobileid.gui;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.io.IOException;

import pl.sytarix.bossamobileid.MobileIDApplication;
import pl.sytarix.bossamobileid.R;
import pl.sytarix.smartforms.SmartActivity;

public class SplashActivity extends SmartActivity implements Handler.Callback {

    private Animation shieldAnimation;
    private ImageView logoView;
    private MediaPlayer introPlayer;
    private Handler splashHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	setContentView(R.layout.splash_activity);

	logoView = (ImageView) findViewById(R.id.logoShieldImageView);

	shieldAnimation = AnimationUtils.loadAnimation(this, R.anim.shield_show);
	logoView.setAnimation(shieldAnimation);
	shieldAnimation.start();

	// display logo screen for three seconds
	splashHandler = new Handler(this);
	// A new Message has what equal to 0, which is the value onDestroy removes.
	splashHandler.sendMessageDelayed(new Message(), 3000);

	// load intro sound
	introPlayer = new MediaPlayer();
	AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.intro);
	try {
	    // The descriptor is closed once the data source is set. If the sound fails to load, the
	    // player is released and nulled, so the splash continues silently and onDestroy skips it.
	    introPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
	    afd.close();
	    introPlayer.prepare();
	    introPlayer.start();
	} catch (IOException e) {
	    introPlayer.release();
	    introPlayer = null;
	}

    }

    @Override
    public boolean handleMessage(Message msg) {
	// if application is seeded then go to pin activity else go to activating card
	if (((MobileIDApplication) getApplicationContext()).isSeeded()) {
	    startActivity(new Intent(this, PinActivity.class));
	} else {
	    startActivity(new Intent(this, ActivationActivity.class));
	}
	finish();
	return false;
    }

    @Override
    protected void onDestroy() {
	// remove delayed messages
	splashHandler.removeMessages(0);

	// A player already released after a load failure is null here and is skipped.
	if (introPlayer != null) {
	    introPlayer.release();
	}
	introPlayer = null;
	super.onDestroy();
    }

}
