/*
 * Thrown when a server challenge is not nine characters or does not parse as an int.
 */
package otp.challenge;

public class InvalidChallengeException extends OtpException {
    public InvalidChallengeException(String msg, Exception ex) {
        super(msg, ex);
    }

    public InvalidChallengeException(String msg) {
        super(msg);
    }
}
