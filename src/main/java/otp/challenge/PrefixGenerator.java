/*
 * Builds a five-character prefix: four random letters plus one check letter derived from the SHA-1
 * digest of those four. The SecureRandom is created lazily and shared across calls.
 */
package otp.challenge;

import crypto.sha1.Sha1Digest;
import java.security.SecureRandom;
import java.util.Random;

public class PrefixGenerator {
    private static Random random;
    public static String generatePrefix() {
        byte [] data = new byte[4];
        if (random == null) {
            random = new SecureRandom();
        }
        for (int i=0; i<data.length; ++i) {
            // The value 0 to 127 reduced modulo 25 and added to 65 gives 'A' to 'Y'; values from
            // 79 up shift by one, so 'O' never appears and 'Z' can, e.g. 14 becomes 80, 'P'.
            int rndChar = (byte) (random.nextInt() & 0x7F);
            rndChar %= 25;
            rndChar += 65;
            if (rndChar >= 79)
                ++rndChar;
            data[i] = (byte) rndChar;
        }
        Sha1Digest sha1_160 = new Sha1Digest();
        sha1_160.update(data);
        byte[] digest = sha1_160.digest();
        int checkChar = digest[0] & 0xff;
        checkChar %= 25;
        checkChar += 65;
        if (checkChar >= 79)
            checkChar += 1;
        return new String(data) + (char)checkChar;
    }
}
