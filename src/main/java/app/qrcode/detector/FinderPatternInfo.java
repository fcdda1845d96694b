/*
 * Holds the three finder centres of one symbol, named by their place on it.
 */
package app.qrcode.detector;

public final class FinderPatternInfo
{
  private final FinderPattern bottomLeft;
  private final FinderPattern topLeft;
  private final FinderPattern topRight;

  // The patterns come in bottom-left, top-left, top-right order.
  public FinderPatternInfo(FinderPattern[] patternCenters)
  {
    // Needs at least three entries; later entries are ignored, and a shorter array throws
    // ArrayIndexOutOfBoundsException.
    this.bottomLeft = patternCenters[0];
    this.topLeft = patternCenters[1];
    this.topRight = patternCenters[2];
  }

  public FinderPattern getBottomLeft() {
    return this.bottomLeft;
  }

  public FinderPattern getTopLeft() {
    return this.topLeft;
  }

  public FinderPattern getTopRight() {
    return this.topRight;
  }
}
