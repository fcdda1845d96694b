/*
 * Checked base exception for challenge failures, optionally carrying a cause.
 */
package otp.challenge;

public class OtpException extends Exception {
    public OtpException() {
    }

    public OtpException(String msg, Exception ex) {
        super(msg, ex);
    }

    public OtpException(String msg) {
        super(msg);
    }
}
