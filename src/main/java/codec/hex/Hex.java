/*
 * Converts between byte arrays and hex text, using the DIGITS table in both directions, so toHex
 * output always converts back through fromHex.
 */
package codec.hex;

/** Hex encoding of byte arrays. */
public class Hex {
    private static final String DIGITS = "0123456789abcdef";

    /** Lowercase hex, two characters per byte. */
    public static String toHex(byte[] data) {
        StringBuffer hex = new StringBuffer();
        for (int i=0; i<data.length; ++i) {
            // The shift keeps the sign, so the mask is needed: byte -1 (0xFF) gives index 15 for
            // both nibbles, producing "ff".
            hex.append(DIGITS.charAt((data[i] >> 4) & 0xF));
            hex.append(DIGITS.charAt(data[i] & 0xF));
        }
        return hex.toString();
    }

    /** The bytes of a hex text (either case); null for an odd length or a non-hex character. */
    public static byte[] fromHex(String hex) {
        if (hex.length() % 2 != 0)
            return null;
        byte[] data = new byte[hex.length() / 2];
        for (int i=0; i<data.length; ++i) {
            // Lowercasing lets uppercase digits match; indexOf gives -1 for any other character.
            int high = DIGITS.indexOf(Character.toLowerCase(hex.charAt(2 * i)));
            int low = DIGITS.indexOf(Character.toLowerCase(hex.charAt(2 * i + 1)));
            if (high < 0 || low < 0)
                return null;
            // Example: "a3" gives 10 << 4 | 3 = 163, stored as byte -93.
            data[i] = (byte) ((high << 4) | low);
        }
        return data;
    }
}
