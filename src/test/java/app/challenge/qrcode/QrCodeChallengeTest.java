package app.challenge.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.security.MessageDigest;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import otp.challenge.ExpiredChallengeException;
import otp.challenge.InvalidChallengeException;

@RunWith(RobolectricTestRunner.class)
public class QrCodeChallengeTest {

    @Test
    public void refusesMalformedValuesAndCountersNotAboveTheLast() throws Exception {
        QrCodeChallenge challenge = new QrCodeChallenge();
        challenge.setLastCounter(5);
        String[] invalid = { "0a1b2c3d:0:6", "0a1b2c3d:0:6:a^010250^x:y", "0a1b2c3:0:6:a^010250^x",
                "0a1b2c3g:0:6:a^010250^x", "0A1B2C3D:0:6:a^010250^x", "0a1b2c3d:4:6:a^010250^x",
                "0a1b2c3d:x:6:a^010250^x" };
        for (String value : invalid)
            assertThrows(value, InvalidChallengeException.class, () -> challenge.validateChallenge(value));
        assertThrows(ReplayException.class, () -> challenge.validateChallenge("0a1b2c3d:0:5:a^010250^x"));
        assertThrows(ReplayException.class, () -> challenge.validateChallenge("0a1b2c3d:0:4:a^010250^x"));
        challenge.validateChallenge("0a1b2c3d:0:6:a^010250^x");
        assertEquals(6, challenge.getLastCounter());
        assertThrows(ReplayException.class, () -> challenge.validateChallenge("0a1b2c3d:0:6:a^010250^x"));
    }

    @Test
    public void checksSignatureOfTextAfterFirstColonWhenEnabled() throws Exception {
        QrCodeChallenge challenge = new QrCodeChallenge() {
            {
                checkEnabled = true;
            }
        };
        challenge.setLastCounter(0);
        String signed = "0:1:a^010250^x";
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(signed.getBytes("UTF-8"));
        String signature = String.format(Locale.ROOT, "%02x%02x%02x%02x", sha1[0], sha1[1], sha1[2], sha1[3]);
        String wrong = (signature.charAt(0) == '0' ? "1" : "0") + signature.substring(1);
        assertThrows(ExpiredChallengeException.class, () -> challenge.validateChallenge(wrong + ":" + signed));
        challenge.validateChallenge(signature + ":" + signed);
        assertTrue(challenge.isQrCode());
        assertEquals(1, challenge.getLastCounter());
    }
}
