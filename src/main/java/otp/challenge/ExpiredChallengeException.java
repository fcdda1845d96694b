/*
 * Thrown when a challenge matches no accepted CET date.
 */
package otp.challenge;

public class ExpiredChallengeException extends OtpException {
    public ExpiredChallengeException() {
    }

    public ExpiredChallengeException(String msg) {
        super(msg);
    }
}
