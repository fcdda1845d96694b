/*
 * Hashes the installation identifier into a key once per instance. Encrypt and decrypt then derive
 * the same keystream and HMAC tag from that key, so a stored value only decrypts under an instance
 * built while the same identifier holds.
 */
package pl.sytarix.bossamobileid;

import android.content.Context;

import java.security.MessageDigest;
import java.util.Arrays;

import crypto.sha1.Sha1Digest;
import otp.challenge.HmacOtp;

/**
 * Encrypts the seed for storage with a key made from this installation's identifier: the seed XOR
 * an HMAC keystream, followed by an HMAC of that ciphertext, so a value made under another
 * installation, or of the wrong length, does not decrypt.
 */
class SeedCipher {
    /**
     * The 20-byte SHA-1 digest of the installation id, fixed for the life of the instance.
     */
    private final byte[] key;

    /**
     * Reads the installation id once. Without a stored seed every read makes and saves a new id,
     * so storeSeed must use the cipher built before the seed is stored. May throw
     * SecurityException.
     */
    SeedCipher(Context context) {
        Sha1Digest sha1 = new Sha1Digest();
        sha1.update(new InstallationIdentifier(context).getInstallationId().getBytes());
        key = sha1.digest();
    }

    /** Returns the 20 encrypted seed bytes followed by their 20-byte HMAC. */
    byte[] encrypt(byte[] seed) {
        // Only seed[0..19] are read. A shorter seed throws ArrayIndexOutOfBoundsException.
        byte[] stored = new byte[40];
        byte[] keystream = HmacOtp.hmac(key, new byte[]{1});
        for (int i = 0; i < 20; i++)
            stored[i] = (byte) (seed[i] ^ keystream[i]);
        // The tag covers the ciphertext, not the seed, so decrypt can check it before it undoes
        // the XOR.
        System.arraycopy(HmacOtp.hmac(key, Arrays.copyOf(stored, 20)), 0, stored, 20, 20);
        return stored;
    }

    /** Returns the seed, or null when the value is null, of the wrong length or fails its HMAC. */
    byte[] decrypt(byte[] stored) {
        if (stored == null || stored.length != 40)
            return null;
        // A copy, so the in-place XOR below leaves the caller's array unchanged. Until then it
        // holds ciphertext.
        byte[] seed = Arrays.copyOf(stored, 20);
        if (!MessageDigest.isEqual(HmacOtp.hmac(key, seed), Arrays.copyOfRange(stored, 20, 40)))
            return null;
        byte[] keystream = HmacOtp.hmac(key, new byte[]{1});
        for (int i = 0; i < 20; i++)
            seed[i] ^= keystream[i];
        return seed;
    }
}
