/*
 * Checks Sha1Digest against known digests, including input split across several update calls.
 */
package crypto.sha1;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import codec.hex.Hex;

@RunWith(RobolectricTestRunner.class)
public class Sha1DigestTest {
    /**
     * Feeds the parts in order to one digest, so splitting an input must not change its hash.
     * "abcdb" plus the rest is 56 bytes, and with the 0x80 byte and the 8-byte length that needs
     * two 64-byte blocks.
     */
    private static String sha1(String... parts) {
        Sha1Digest digest = new Sha1Digest();
        for (String part : parts)
            digest.update(part.getBytes());
        return Hex.toHex(digest.digest());
    }

    @Test
    public void knownVectors() {
        assertEquals("da39a3ee5e6b4b0d3255bfef95601890afd80709", sha1(""));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", sha1("abc"));
        // two blocks after padding, fed in pieces that do not end on a word, as activation does
        assertEquals("84983e441c3bd26ebaae4aa1f95129e5e54670f1",
                sha1("abcdb", "cdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq"));
    }
}
