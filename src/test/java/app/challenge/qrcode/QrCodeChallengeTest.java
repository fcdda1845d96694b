/*
 * Checks how QrCodeChallenge sorts values into invalid, replayed, expired and accepted, and that
 * only an accepted value moves its last counter.
 */
package app.challenge.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.scanner.QrCodeSignature;
import otp.challenge.ExpiredChallengeException;
import otp.challenge.InvalidChallengeException;

@RunWith(RobolectricTestRunner.class)
public class QrCodeChallengeTest {

    /** The value with its signature in front. */
    public static String signed(String value) {
        // The signature is computed over the QrCodeCodec encoding of the value, then joined to the
        // value with a colon.
        return QrCodeSignature.computeSignature(QrCodeCodec.encode(value)) + ":" + value;
    }

    @Test
    public void refusesMalformedValuesAndCountersNotAboveTheLast() throws Exception {
        QrCodeChallenge challenge = new QrCodeChallenge();
        challenge.setLastCounter(5);
        // In order: too few fields, a seven-character signature, upper-case hex, and a second
        // field of 4 or of x.
        String[] invalid = { "0a1b2c3d:0:6", "0a1b2c3:0:6:a^010250^x", "0A1B2C3D:0:6:a^010250^x",
                "0a1b2c3d:4:6:a^010250^x", "0a1b2c3d:x:6:a^010250^x" };
        for (String value : invalid)
            assertThrows(value, InvalidChallengeException.class, () -> challenge.validateChallenge(value));
        assertThrows(ReplayException.class, () -> challenge.validateChallenge(signed("0:5:a^010250^x")));
        challenge.validateChallenge(signed("0:6:a^010250^x"));
        assertEquals(6, challenge.getLastCounter());
        // Counter 6 is now the last one, so the same value is a replay: a counter must rise
        // strictly.
        assertThrows(ReplayException.class, () -> challenge.validateChallenge(signed("0:6:a^010250^x")));
        assertThrows(ExpiredChallengeException.class, () -> challenge.validateChallenge("0a1b2c3d:0:7:a^010250^x"));
        assertEquals(6, challenge.getLastCounter());
    }
}
