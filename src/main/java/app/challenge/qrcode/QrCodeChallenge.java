/*
 * Checks one-time-password challenges. A value with a colon is parsed here as a qrcode challenge,
 * and any other value goes to the parent handler. A qrcode value has four colon-separated parts:
 * an eight-character lowercase hex signature, a type ordinal, a counter and a payload. The
 * signature is checked against the rest of the value when checking is enabled, and the counter
 * must exceed the last accepted one. setLastCounter must run before the first qrcode value, and
 * validateChallenge must run before the accessors or generateResponse, which consumes the stored
 * challenge.
 */
package app.challenge.qrcode;

import app.scanner.QrCodeSignature;
import app.util.text.Strings;
import otp.challenge.ChallengeHandler;
import otp.challenge.ChallengeType;
import otp.challenge.ExpiredChallengeException;
import otp.challenge.InvalidChallengeException;

/**{@link ChallengeHandler} extension that also accepts qrcode challenges.
 */
public class QrCodeChallenge extends ChallengeHandler {

    private String[] sections;
    private String[] contentSections;
    private boolean qrCodeChallenge;
    /**
     * -1 means no counter has been set yet; setLastCounter rejects negatives, so the field cannot
     * return to -1 once set.
     */
    private long lastCounter = -1;
    private long amount;
    private String challengeValue;
    private String content;
    // destination account
    private String recipient;
    private String sourceAccount;
    private String operationDay;


    /**
     * @param counter last used qrcode counter
     */
    public void setLastCounter(long counter) {
        if (counter < 0)
            throw new IllegalArgumentException("counter must be positive number");
        lastCounter = counter;
    }


    @Override
	public String getTanCode() {
        // challenge is inherited; null means nothing is stored, as after a failed validation or
        // after generateResponse.
        if (challenge == null)
            throw new IllegalStateException("validateChallenge not invoked");
        if (challengeType == ChallengeType.CHALLENGE_TYPE_SIMPLE_CHALLENGE_RESPONSE) {
            throw new IllegalStateException("wrong challenge type");
        }
        // For a qrcode transfer the tan code is the six-character operation day kept in
        // challengeValue.
        if (!qrCodeChallenge)
            return super.getTanCode();
        return challengeValue;
    }


    /**
     * Validates the given challenge and stores it internally
     *
     * @throws InvalidChallengeException malformed value
     * @throws ReplayException replay hit, counter is not greater than the last one
     * @throws ExpiredChallengeException invalid signature
     */
    @Override
public void validateChallenge(String challengeValue)
            throws ReplayException, InvalidChallengeException, ExpiredChallengeException {
        // Both are reset first so a value that fails validation leaves no earlier challenge
        // readable.
        qrCodeChallenge = false;
        challenge = null;


        // Without a colon the value is a plain string challenge and the parent handles it
        // entirely.
        if (!challengeValue.contains(":")) {
            super.validateChallenge(challengeValue);
            return;
        }

        if (lastCounter == -1)
            throw new IllegalStateException("setLastCounter not invoked");
        // String.split drops trailing empty strings, so a value with an empty payload such as
        // "ab12cd34:1:5:" gives three sections and is rejected.
        sections = challengeValue.split(":");
        if (sections.length != 4)
            throw new InvalidChallengeException(
                    Strings.concat("qrcode invalid sections number: ", challengeValue));
        String hash = sections[0];
        if (hash.length() != 8)
            throw new InvalidChallengeException(
                    Strings.concat("qrcode signature len <>8 :", hash));

        String typeStr = null;


        // Only digits and lowercase a-f pass, although the later signature comparison ignores
        // case.
        for (int i = 0; i < 8; i++) {
            char c = hash.charAt(i);
            if ((c < '0' || c > '9') && (c < 'a' || c > 'f'))
                throw new InvalidChallengeException(
                        Strings.concat("qrcode signature not hex:", hash));

        }

        typeStr = sections[1];
        ChallengeType cType;
        try {
            // The number is an ordinal into ChallengeType.values(), so "1" selects the second
            // constant; challengeType is assigned before the signature and counter checks and
            // keeps this value if they throw.
            int typeVal = Integer.parseInt(typeStr);
            if (typeVal < 0 || typeVal >= ChallengeType.values().length)
                throw new InvalidChallengeException("qrcode type:"
                        + typeVal);

            cType = ChallengeType.values()[typeVal];
            this.challengeType = cType;
        } catch (NumberFormatException e) {
            throw new InvalidChallengeException(
                    Strings.concat("qrcode type:", typeStr), e);
        }

        String counterStr = sections[2];
        long counter;
        try {
            counter = Long.parseLong(counterStr);
            if (counter < 0)
                throw new InvalidChallengeException("qrcode counter negative value:"
                        + counter);
        } catch (NumberFormatException e) {
            throw new InvalidChallengeException(Strings.concat("qrcode counter:",
                    counterStr), e);
        }

        String real = sections[3];

        // Signature and counter are checked before the payload is parsed, so a payload rejected
        // afterwards has still advanced lastCounter.
        if (cType == ChallengeType.CHALLENGE_TYPE_SIMPLE_CHALLENGE_RESPONSE) {
            validateSignatureAndCounter(counter, hash, challengeValue);
            // The stored challenge is the type's prefix from the parent's table followed by the
            // raw payload, before any '|' or '#' replacement.
            challenge = ChallengeHandler.challengePrefixes[cType.ordinal()] + real;
        } else {
            validateSignatureAndCounter(counter, hash, challengeValue);

            // as of now only transfer Tx supported
            contentSections = real.split("\\^");
            if ((cType == ChallengeType.CHALLENGE_TYPE_MONEY_TRANSFER) ||
                    (cType == ChallengeType.CHALLENGE_TYPE_MONEY_TRANSFER_AMOUNT_CONFIRM)) {

                if (contentSections.length != 3)
                    throw new InvalidChallengeException("qrcode invalid sections number"
                            + " in content: " + contentSections.length);

                sourceAccount = contentSections[0];
                operationDay = contentSections[1];
                if (operationDay.length() != 6)
                    throw new InvalidChallengeException("qrcode invalid operation on"
                            + " day length: " + operationDay.length());

                this.challengeValue = operationDay;
                content = contentSections[2];
                // '|' becomes a line break and '#' becomes ':'; the payload can hold no raw ':'
                // because the whole value is split on it.
                content = content.replace('|', '\n');
                content = content.replace('#', ':');
                challenge = ChallengeHandler.challengePrefixes[cType.ordinal()] + real;
            } 
            else {
                throw new InvalidChallengeException("Unsupported challenge type" + cType );
            }
        }
    }


    public String generateResponse() {

        // Clearing the challenge before computing gives one response per validation; a second call
        // throws until validateChallenge runs again.
        String chcode = challenge;
        if (chcode == null)
            throw new IllegalStateException("validateChallenge not invoked");
        if (challengeType == ChallengeType.CHALLENGE_TYPE_SIMPLE_CHALLENGE_RESPONSE) {
            throw new IllegalStateException("wrong challenge type");
        }
        challenge = null;

        return computeOtp(chcode);
    }

    /**
     * @return content part of a transfer challenge, may be null
     */
    public String getContent() {
        if (challenge == null)
            throw new IllegalStateException("validateChallenge not invoked");
        if (challengeType == ChallengeType.CHALLENGE_TYPE_SIMPLE_CHALLENGE_RESPONSE) {
            throw new IllegalStateException("wrong challenge type");
        }
        return content;
    }


    public long getAmount() {
        if (challenge == null)
            throw new IllegalStateException("validateChallenge not invoked");
        if (!qrCodeChallenge)
            throw new IllegalStateException(
                    "amount only available in qrcode challenge");
        if (challengeType == ChallengeType.CHALLENGE_TYPE_SIMPLE_CHALLENGE_RESPONSE) {
            throw new IllegalStateException("wrong challenge type");
        }
        return amount;
    }


    public boolean isQrCode() {
        return qrCodeChallenge;
    }

    @Override
    public String generateAmountOtp(String challengeCode) {
        if (qrCodeChallenge)
            throw new IllegalStateException(
                    "generatebankingresponse with user amount only valid for string challenge");

        return super.generateAmountOtp(challengeCode);
    }


    public long getLastCounter() {
        return lastCounter;
    }


    public String getRecipient() {
        if (challenge == null)
            throw new IllegalStateException("validateChallenge not invoked");
        if (!qrCodeChallenge)
            throw new IllegalStateException(
                    "owner only available in qrcode challenge");
        if (challengeType != ChallengeType.CHALLENGE_TYPE_OWN_ACCOUNT_OPERATION)
            throw new IllegalStateException(
                    "recipient only available for own account operation challenge type");
        return recipient;
    }


    /**
     * Unlike the other accessors this has no state checks and returns the last parsed transfer's
     * account, or null before any.
     */
    public String getSourceAccount() {
        return sourceAccount;
    }

    private void validateSignatureAndCounter(long counter, String signature, String value)
            throws ReplayException, ExpiredChallengeException {
        // When checkEnabled is false only the counter is checked.
        if (checkEnabled) {
            // The signed part is everything after the first colon: for "ab12cd34:1:57:X^123456^Y"
            // it is "1:57:X^123456^Y", passed through QrCodeCodec.encode before signing.
            String signedPart = value.substring(value.indexOf(":") + 1);
            String sign = QrCodeSignature.computeSignature(QrCodeCodec.encode(signedPart));
            if (sign.compareToIgnoreCase(signature) != 0)
                throw new ExpiredChallengeException("invalid signature"
                        + " - qrcode sign:" + signature
                        + " caltulated sign:" + sign);
        }
        // The counter must be strictly greater: with lastCounter 57, counter 58 is stored, while
        // 57 or less throws ReplayException.
        if (counter > lastCounter) {
            lastCounter = counter;
            qrCodeChallenge = true;
        } else
            throw new ReplayException("repeated counter - qrcode:" + counter
                    + " lastcounter:" + lastCounter);
    }
}
