/*
 * Holds the row and column that computePinPosition derives from the pin hash.
 */
package otp.challenge;

/**
 * Position of the PIN in a grid of 6 rows and 8 columns (48 cells).
 */
public class PinPosition {
  public int row;
  public int column;

}
