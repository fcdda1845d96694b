/*
 * Decodes a nine-digit server challenge against an HMAC of the current CET date, then derives
 * codes from it. Callers set the seed and call computePinPosition, so HmacOtp holds the pin hash
 * that starts every HMAC input. Then validateChallenge stores the decoded challenge and its type.
 * generateSimpleResponse, getTanCode and generateAmountOtp read that state. computeOtp clears
 * challenge, so each response needs a fresh validation, while getTanCode leaves it in place.
 */
package otp.challenge;

import app.challenge.qrcode.ReplayException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ChallengeHandler {
  /**
   * Indexed by the decoded type number 0 to 3; the chosen prefix replaces the three type digits in
   * challenge.
   */
  public static final String [] challengePrefixes = {"MTR", "TAC", "OAO", "SCR"};
  
  /**
   * Set only when matchesChallenge succeeds: a three-letter prefix plus six decoded digits,
   * otherwise null.
   */
  protected String challenge;
  protected ChallengeType challengeType;
  /**
   * When false, the check value in the type digits is ignored, so any type digits are accepted.
   */
  protected boolean checkEnabled = true;
  protected HmacOtp hmac = new HmacOtp();
  
  public void setSeed(byte [] seed) {
    if (seed.length != 20)
      throw new RuntimeException("seed wrong len");
    hmac.setSeed(seed);
  }
  
  public String generateSimpleResponse() {
    if (challenge == null)
      throw new IllegalStateException("validateChallenge not invoked");
    if (challengeType != ChallengeType.CHALLENGE_TYPE_SIMPLE_CHALLENGE_RESPONSE)
      throw new IllegalStateException("wrong challenge type");
    return computeOtp(challenge);
  }

  public String getTanCode() {
    if (challenge == null)
      throw new IllegalStateException("validateChallenge not invoked");
    if (challengeType == ChallengeType.CHALLENGE_TYPE_SIMPLE_CHALLENGE_RESPONSE)
      throw new IllegalStateException("wrong challenge type");
    // The last six characters are the decoded content, since challenge is a three-letter prefix
    // followed by six digits.
    return challenge.substring(challenge.length()-6);
  }
  
  public void validateChallenge(String serverChallenge) throws ReplayException, InvalidChallengeException, ExpiredChallengeException {
    // Cleared first so that a failed validation leaves no challenge from an earlier call.
    challenge = null;
    if (serverChallenge.length() != 9)
      throw new InvalidChallengeException("serverChallenge len != 9");

    try {
      // Used only as a digit check; the parsed value is thrown away.
      Integer.parseInt(serverChallenge);
    } catch (NumberFormatException e) {
      throw new InvalidChallengeException("serverChallenge must be positive digit", e);
    }

    Calendar serverTimeCal = getCetCalendarShifted(0);
    int serverHours = serverTimeCal.get(Calendar.HOUR_OF_DAY);
    int serverMinutes = serverTimeCal.get(Calendar.MINUTE);

    // 1. try the exact time
    if (matchesChallenge(serverChallenge, serverTimeCal))
      return;
    // 2. try modified calendar
    Calendar modifiedTimeCal = null;
    // if time is 23:30 - 23:59 then try generating one hour forward
    // if time is 00:00 - 00:30 then try generating one hour backwards
    if (serverHours == 23 && serverMinutes >= 30)
      modifiedTimeCal = getCetCalendarShifted(60);
    else if (serverHours == 0 && serverMinutes <= 30)
      modifiedTimeCal = getCetCalendarShifted(-60);
    else
      throw new ExpiredChallengeException();
    // The shifted time matters only for its date. At 23:45 CET it becomes 00:45 on the next day,
    // and at 00:10 it becomes 23:10 on the previous day.
    if (matchesChallenge(serverChallenge, modifiedTimeCal))
      return;
    // 3. give up
    throw new ExpiredChallengeException();
  }
  
  private boolean matchesChallenge(String challenge, Calendar calendar) {
    // The HMAC input is the date as YYYY-MM-DD with zero-padded month and day, so a challenge is
    // tied to one calendar day.
    StringBuffer dateHashBuff = new StringBuffer();
    dateHashBuff.append(calendar.get(Calendar.YEAR));
    dateHashBuff.append('-');
    int month = calendar.get(Calendar.MONTH)+1;
    if (month < 10)
      dateHashBuff.append('0');
    dateHashBuff.append(month);
    dateHashBuff.append('-');
    int day = calendar.get(Calendar.DAY_OF_MONTH);
    if (day < 10)
      dateHashBuff.append('0');
    dateHashBuff.append(day);

    byte [] dateHash = hmac.computeHmac(dateHashBuff.toString());
    StringBuffer digits = new StringBuffer();
    // Each digit is shifted down by an offset taken from one hash byte and wraps below '0' by
    // adding 10. The next offset comes from the byte at idx, which mixes offset, position and
    // decoded digit modulo 20. Example: offset 3 turns '1' (49) into 46, which wraps to 56, '8'.
    int offset = (dateHash[0] & 0xff) % 10;
    int idx = 0;
    for (int i=0; i<challenge.length(); ++i) {
      byte d = (byte) (challenge.charAt(i) - offset);
      if (d < '0')
        d += 10;
      digits.append((char)d);
      idx = (offset * (i + 1) + d + idx) % 20;
      offset = (dateHash[idx] & 0xff) % 10;
    }
    String typeStr = digits.toString().substring(0, 3);
    String content = digits.toString().substring(3);
    // the first three digits carry the challenge type (modulo 4) and a check value (divided by 4)
    int challengeTypeNb = Integer.parseInt(typeStr);
    // Example: type digits 413 give type 413 % 4 = 1 and check value 413 / 4 = 103, which must
    // equal the first truncated hash byte modulo 250; since 999 / 4 is 249, every check value fits
    // that range.
    int challengeIntTypeNb = challengeTypeNb % 4;
    // challengeType is assigned before the check, so it changes even when this returns false.
    challengeType = ChallengeType.values()[challengeIntTypeNb];
    if (checkEnabled) {
      String typeCheckStr = Integer.toString(challengeIntTypeNb)  + ":" + content;
      byte[] typeHash = hmac.truncatedHash(typeCheckStr);
      int hash = typeHash[0] & 0xff;
      hash %= 250;
      int expectedHash = challengeTypeNb / 4;
      if (hash != expectedHash)
        return false;
    }
     
    this.challenge = challengePrefixes[challengeIntTypeNb] + content;
    return true;
  }
  
  protected String computeOtp(String serverChallenge) {
    // Clearing challenge makes a validated challenge usable for one response only.
    challenge = null;
    long timeUtc = System.currentTimeMillis();
    TimeZone cetTimezone= TimeZone.getTimeZone("CET");
    // Adding the CET offset to epoch milliseconds and dividing by 8000 gives a counter that
    // advances every eight seconds.
    long timeCet = timeUtc + cetTimezone.getOffset(timeUtc);
    int time = (int) (timeCet / 1000 / 8);
    return hmac.generateOtp(time, serverChallenge);
  }
  
  public PinPosition computePinPosition(String pin) {
    byte [] seed = hmac.getSeed();
    if (seed == null)
      throw new IllegalStateException("seed not set - use setSeed");
    // The pin is keyed with the seed. Storing the hash in hmac makes it the prefix of every later
    // HMAC input, so this must run before validateChallenge or any OTP call.
    byte [] pinHash = HmacOtp.hmac(seed, pin.getBytes());
    if (pinHash.length != 20)
      throw new RuntimeException("pinhash wrong len");
    hmac.setPinHash(pinHash);
    // Example: a first byte of 155 gives 155 % 48 = 11, so row 1, column 3; rows run 0 to 5 and
    // columns 0 to 7.
    int idx = (pinHash[0] & 0xff) % 48;
    PinPosition position = new PinPosition();
    position.row = idx / 8;
    position.column = idx % 8;
    return position;
  }
  
  public ChallengeType getChallengeType() {
    return challengeType;
  }
  
  public String generateAmountOtp(String amount) {
    if (challenge == null)
      throw new IllegalStateException("validateChallenge not invoked");
    if (challengeType != ChallengeType.CHALLENGE_TYPE_MONEY_TRANSFER_AMOUNT_CONFIRM)
      throw new IllegalStateException("wrong challenge type");
    if (amount == null || amount.length() == 0)
      throw new IllegalArgumentException("amount empty");
    // Example: challenge MTR123456 and amount 15 give MTR123456|1500.
    String serverChallenge = challenge + "|" + amount + "00";
    challenge = null;
    return computeOtp(serverChallenge);
  }
  
  public String generateOtp() {
    // With an empty challenge, generateOtp leaves out the ':' separator, so only the time step is
    // signed.
    return computeOtp("");
  }
  
  private Calendar getCetCalendarShifted(int minutesOffset) {
    long timeUtc = System.currentTimeMillis();
    TimeZone cetTimezone= TimeZone.getTimeZone("CET");
    long timeCet = timeUtc + cetTimezone.getOffset(timeUtc);
    Date date = new Date();
    // The instant is shifted by the CET offset and read in a UTC calendar, so its fields show CET
    // wall-clock time; minutesOffset moves it for the midnight checks.
    date.setTime(timeCet + minutesOffset * 60 * 1000);
    Calendar serverTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    serverTime.setTime(date);
    return serverTime;
  }
  
}
