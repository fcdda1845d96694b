/*
 * Thrown when a qrcode counter does not exceed the last accepted one.
 */
package app.challenge.qrcode;

import otp.challenge.OtpException;

public class ReplayException extends OtpException {

    ReplayException(String message) {
        super(message);
    }
}
