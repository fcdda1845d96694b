/*
 * Hashes the given bytes with SHA-1 and keeps only a 32-bit prefix of the digest, encoded with
 * Hex.toHex, as the signature.
 */
package app.scanner;

import codec.hex.Hex;
import crypto.sha1.Sha1Digest;

/** Signature of a QR code challenge. */
public class QrCodeSignature {

    /** The first 4 bytes of the SHA-1 of data, as 8 lowercase hex characters. */
    public static String computeSignature(byte[] data) {
        Sha1Digest sha1 = new Sha1Digest();
        sha1.update(data);
        byte[] digest = sha1.digest();
        return Hex.toHex(new byte[] { digest[0], digest[1], digest[2], digest[3] });
    }
}
