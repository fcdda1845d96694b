/*
 * Follows the launch path the manifest defines. The launcher activity is built from the package's
 * launch intent and given three seconds of main-looper time. The activity it started next is built
 * the same way and printed with its title.
 */
package pl.sytarix.bossamobileid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app as Android would, under Robolectric: the manifest's launcher activity, then the
 * screen it leads to. Run with: mvn -q test -Dtest=Start (not part of the test run).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // the device's part: sounds can be played
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent names the manifest's launcher activity as its component.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher = open(launch);
        // Runs anything the launcher posts within the next 3 s, such as starting its next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Activity screen = open(shadowOf(launcher).getNextStartedActivity());
        TextView title = screen.findViewById(R.id.titleTextView);
        System.out.println("Started " + launcher.getClass().getSimpleName() + ", now showing "
                + screen.getClass().getSimpleName() + ": " + screen.getTitle() + " - " + title.getText());
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        // Loads the component's class. asSubclass throws ClassCastException if that class is not
        // an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
