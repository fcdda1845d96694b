/*
 * Base for the screen tests. Before each test it puts the application in the seeded, PIN-entered
 * state. Its helpers build a second handler with the same secrets to predict the app's codes,
 * advance the main looper's clock, and press buttons in the latest dialog.
 */
package pl.sytarix.bossamobileid.gui;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import otp.challenge.ChallengeHandler;
import pl.sytarix.bossamobileid.MobileIDApplication;

/**
 * Seeds the app as activation does and enters the PIN as PinActivity does (the OTP code needs the
 * PIN hash). The timeout and OTP packages are instrumented so that their System.currentTimeMillis
 * follows the main looper's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = { "pl.sytarix.smartforms", "otp.challenge" })
public abstract class SeededScreen {

    // Exactly 20 ASCII bytes, and shared with ScanTest.
    static final byte[] SEED = "twenty-byte-seed-123".getBytes();
    static final String PIN = "1234";

    @Before
    public void seed() {
	MobileIDApplication app = (MobileIDApplication) RuntimeEnvironment.getApplication();
	app.storeSeed(SEED);
	// The returned position is unused; the call is kept for its effect on the handler.
	app.getChallengeHandler().computePinPosition(PIN);
    }

    /** A handler beside the app's, with the same seed and PIN. */
    static <T extends ChallengeHandler> T twin(T handler) {
	// The seed is set before the PIN step, in the same order as seed(). Returning the handler
	// keeps its subclass type, so a QrCodeChallenge can be built and assigned in one expression.
	handler.setSeed(SEED);
	handler.computePinPosition(PIN);
	return handler;
    }

    static void idle(long millis) {
	// Runs every task due within the span while moving the clock, which the instrumented packages
	// read as their current time.
	shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void click(int button) {
	// Only the most recently shown dialog is searched.
	ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }
}
