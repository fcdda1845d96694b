/*
 * Computes HMAC-SHA1 keyed by a 20-byte seed over UTF-8 text that starts with the hex pin hash and
 * ':'. From that HMAC it derives four-byte truncations and nine-digit codes. setSeed and
 * setPinHash must both run before computeHmac or generateOtp.
 */
package otp.challenge;

import codec.hex.Hex;
import app.util.text.Strings;
import crypto.sha1.Sha1Digest;
import java.io.UnsupportedEncodingException;

/** calculates otp from: seed, pin, challenge */
public class HmacOtp {
    private byte [] seed;

    /**
     * Hex pin hash followed by ':', null until setPinHash is called.
     */
    private String pinPrefix;

    public byte[] getSeed() {
        return seed;
    }

    public void setSeed(byte[] seed) {
        if (seed.length != 20)
            throw new RuntimeException("seed wrong len");
        this.seed = seed;
    }

    public void setPinHash(byte[] pinHash) {
        if (pinHash.length != 20)
            throw new RuntimeException("pinhash wrong len");
        pinPrefix = Hex.toHex(pinHash);
        pinPrefix += ":";
    }

    public byte[] truncatedHash(String challenge) {
        byte [] truncatedHash = new byte[4];
        byte [] hash = computeHmac(challenge);
        // The low nibble of the last byte picks an offset from 0 to 15, so bytes offset to
        // offset+3 stay inside the 20-byte hash.
        int offset = hash[hash.length-1] & 0xF;
        for (int i=0; i<4; ++i) {
            truncatedHash[i] = hash[i+offset];
        }
        return truncatedHash;
    }

    public static byte[] hmac(byte[] key, byte[] data) {
        Sha1Digest sha1Digest = new Sha1Digest();
        // One 64-byte block holds the key XORed with the pad. Bytes 0 to 19 come from the key, and
        // the rest are the bare pad, as if the key were zero there. Only twenty key bytes are
        // read. The same digest object is reused because digest() resets it.
        byte [] kxorIpad = new byte[64];
        for (byte i=20; i<64; ++i)
            kxorIpad[i] = 0x36;
        for (byte i=0; i<20; ++i)
            kxorIpad[i] = (byte) (key[i] ^ 0x36);
        sha1Digest.update(kxorIpad);
        sha1Digest.update(data);
        byte [] outerData = sha1Digest.digest();
        for (byte i=20; i<64; ++i)
            kxorIpad[i] = 0x5C;
        for (byte i=0; i<20; ++i)
            kxorIpad[i] = (byte) (key[i] ^ 0x5C);
        sha1Digest.update(kxorIpad);
        sha1Digest.update(outerData);
        return sha1Digest.digest();
    }

    public byte[] computeHmac(String challenge) {
        StringBuffer dataBuff = new StringBuffer(pinPrefix);
        dataBuff.append(challenge);
        byte [] data;
        try {
            data = dataBuff.toString().getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("utf8 not supported", e);
        }
        return hmac(seed, data);
    }

    public String generateOtp(int time, String serverChallenge) {
        StringBuffer dataBuff = new StringBuffer(pinPrefix);
        // The time is written as eight lowercase hex digits; for example, 0x1a2b becomes 00001a2b.
        String timeStr = Integer.toHexString(time);
        for (int i=0; i<8-timeStr.length(); ++i)
            dataBuff.append('0');
        dataBuff.append(timeStr);
        if (serverChallenge.length() > 0) {
            dataBuff.append(':');
            dataBuff.append(serverChallenge);
        }

        byte [] data;
        try {
            data = dataBuff.toString().getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("utf8 not supported", e);
        }
        byte[] hmac = hmac(seed, data);
        int offset = hmac[hmac.length-1] & 0xF;
        // The top bit is masked so p is never negative; taking it modulo one billion and
        // left-padding with zeros gives a nine-digit code.
        int p = (hmac[offset+0] & 0x7f) << 24;
        p    |= (hmac[offset+1] & 0xff) << 16;
        p    |= (hmac[offset+2] & 0xff) << 8;
        p    |= (hmac[offset+3] & 0xff);
        int d = p % 1000000000;
        String s = Integer.toString(d);
        while (s.length() < 9)
            s = Strings.concat("0", s);
        return s;
    }
}
