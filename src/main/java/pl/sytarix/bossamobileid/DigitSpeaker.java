/*
 * Speaks a numeric code aloud by chaining raw audio clips. speak plays an introductory clip first,
 * and each completion callback then starts the clip for the next digit of the stored code until
 * every digit has played. The fields code, position and player carry that progress from one
 * callback to the next. stop, or a new speak call, clears this progress, so a callback from an
 * earlier player finds a different player and returns.
 */
package pl.sytarix.bossamobileid;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import app.log.MobileLog;

import java.io.IOException;

public class DigitSpeaker implements MediaPlayer.OnCompletionListener {

    private Context context;
    private String code;
    private int position;
    private MediaPlayer player;

    /**
     * Indexed by digit value, so entry 7 is the clip for '7'.
     */
    private static final int digitResources[] = new int[] { R.raw.digit0,
	    R.raw.digit1, R.raw.digit2, R.raw.digit3, R.raw.digit4,
	    R.raw.digit5, R.raw.digit6, R.raw.digit7, R.raw.digit8,
	    R.raw.digit9, };
    
    public DigitSpeaker(Context context) {
	this.context = context;
    }

    public void speak(String text) {
	
	if (context == null)
	    throw new RuntimeException("Speech no context set");

	stop();
	
	// only numeric codes can be spoken
	Long.parseLong(text);

	if (player != null)
	    player.stop();
	
	position = 0;

	code = text;
	
	player = playResource(R.raw.yourcode);
	
	if(player != null) {
	    player.setOnCompletionListener(this);
	    player.start();
	} 
    }
    
    @Override
    public synchronized void onCompletion(MediaPlayer mp) {
	
	// Ignores callbacks from players that stop or a later speak has already replaced.
	if(mp != player)
	    return;
	
	mp.release();
	player = null;
	
	if(code == null)
	    return;
	
	if (position < code.length()) {
	    // Subtracting 48, the code of '0', turns the character into its digit; for example, '7'
	    // gives 7.
	    int digit = this.code.charAt(position) - 48;
	    player = playResource(digitResources[digit]);

	    if (player == null)
		code = null;
	    else {
		player.setOnCompletionListener(this);
		player.start();
		position++;
	    }
	} else {
	    player = null;
	    code = null;
	}

    }

    public void stop() {
	code = null;
	if (player == null)
	    return;

	player.stop();
	player.release();
	player = null;
    }

    private MediaPlayer playResource(int rsrc) {
	// Also assigns the shared player field, not just the returned value.
	player = new MediaPlayer();

	AssetFileDescriptor res = context.getResources().openRawResourceFd(
		rsrc);

	try {

	    player.setDataSource(res.getFileDescriptor(), res.getStartOffset(),
		    res.getLength());
	    res.close();
	    MobileLog.warn(this, "player prepare resid:" + rsrc);
	    player.prepare();
	    MobileLog.warn(this, "player prepared ok:" + rsrc);
	    player.start();

	} catch (IOException e) {
	    MobileLog.errorAndThrow(this, "cannot play resource", e);
	}
	return player;
    }

}
