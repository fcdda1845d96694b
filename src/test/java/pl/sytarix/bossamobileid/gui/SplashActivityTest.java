/*
 * Checks where the splash screen leads: to ActivationActivity while no seed is stored and to
 * PinActivity once one is. Each run builds a fresh SplashActivity and confirms that its intro
 * player started. It then advances the main looper three seconds and reads the activity it
 * started.
 */
package pl.sytarix.bossamobileid.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import pl.sytarix.bossamobileid.MobileIDApplication;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void splashLeadsToActivationUnseededAndToPinSeeded() {
        // an intro that outlasts the splash
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        assertEquals(ActivationActivity.class.getName(), screenAfterSplash());
        ((MobileIDApplication) RuntimeEnvironment.getApplication()).storeSeed(new byte[20]);
        assertEquals(PinActivity.class.getName(), screenAfterSplash());
    }

    private static String screenAfterSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The player sits in a private field, read by reflection.
        MediaPlayer intro = ReflectionHelpers.getField(splash, "introPlayer");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(intro).getState());
        // Three seconds is less than the 5000 ms intro, so the move must come from the splash's
        // own timer, not from the end of playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }
}
