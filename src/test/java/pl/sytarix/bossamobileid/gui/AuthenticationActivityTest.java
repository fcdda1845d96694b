/*
 * Drives the authentication screen under Robolectric, starting from the seeded, PIN-entered state
 * that SeededScreen prepares. It checks that the shown token equals a twin handler's OTP and that
 * Copy puts the token on the clipboard. It checks that Speak plays one raw clip per spoken word
 * and that the token is renewed on the looper's clock. Last, the switch button must open
 * AuthorizationActivity and finish this screen.
 */
package pl.sytarix.bossamobileid.gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import otp.challenge.ChallengeHandler;
import pl.sytarix.bossamobileid.R;

public class AuthenticationActivityTest extends SeededScreen {

    @Test
    public void tokenIsShownSpokenCopiedAndRenewed() {
	List<DataSource> played = new ArrayList<>();
	// Each file-descriptor source is named only by its start offset, so a played clip can be
	// matched against the offset of the raw resource it came from.
	DataSource.setFileDescriptorTransform((fd, offset) -> "" + offset);
	// Every source the player prepares is recorded in order, and each clip is given a 500 ms
	// duration so playback moves on as the clock is idled.
	ShadowMediaPlayer.setMediaInfoProvider(source -> {
	    played.add(source);
	    return new ShadowMediaPlayer.MediaInfo(500, 0);
	});
	AuthenticationActivity a = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
	TextView view = a.findViewById(R.id.AuthenticationTokenTextView);
	ChallengeHandler twin = twin(new ChallengeHandler());
	String token = view.getText().toString();
	assertTrue(token.matches("\\d{3}-\\d{3}-\\d{3}"));
	assertEquals(twin.generateOtp(), token.replace("-", ""));

	a.onContextItemSelected(new RoboMenuItem(R.id.contextMenuCopy));
	assertEquals(token, ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

	a.findViewById(R.id.speakButton).performClick();
	idle(10000);
	Resources res = a.getResources();
	List<DataSource> clips = new ArrayList<>();
	// Builds the expected clip names: replaceAll puts " digit" before every digit and split cuts
	// on the spaces, so "yourcode123456789" gives yourcode, digit1, digit2 … digit9.
	for (String name : ("yourcode" + token.replace("-", "").replaceAll("(\\d)", " digit$1")).split(" "))
	    clips.add(DataSource.toDataSource(""
		    + res.openRawResourceFd(res.getIdentifier(name, "raw", a.getPackageName())).getStartOffset()));
	assertEquals(clips, played);

	// 20 ticks have passed; the 120th makes a new token
	idle(49500);
	// The clock now stands at 10000 + 49500 = 59500 ms, so the first token must still be shown.
	assertEquals(token, view.getText().toString());
	idle(500);
	assertNotEquals(token, view.getText().toString());
	// The twin reads the same looper-driven clock as the app's handler, so it produces the renewed
	// token too.
	assertEquals(twin.generateOtp(), view.getText().toString().replace("-", ""));

	a.findViewById(R.id.switchRightImageButton).performClick();
	assertEquals(AuthorizationActivity.class.getName(),
		shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	assertTrue(a.isFinishing());
    }
}
