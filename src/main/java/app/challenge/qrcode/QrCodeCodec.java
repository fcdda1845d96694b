/*
 * Converts text to UTF-8 bytes, so the same text gives the same bytes whatever the platform
 * charset.
 */
package app.challenge.qrcode;

import java.nio.charset.StandardCharsets;

/** Bytes of a QR code challenge text, as its signature covers them. */
public class QrCodeCodec {

    public static byte[] encode(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
