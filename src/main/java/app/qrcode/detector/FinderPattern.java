/*
 * A finder-pattern centre that also holds its module size and how many sightings have matched it;
 * aboutEquals decides whether a new sighting matches.
 */
package app.qrcode.detector;

import com.google.zxing.ResultPoint;

public final class FinderPattern extends ResultPoint
{
  private final float estimatedModuleSize;
  private int count = 1;

  FinderPattern(float posX, float posY, float estimatedModuleSize)
  {
    super(posX, posY);
    this.estimatedModuleSize = estimatedModuleSize;
  }

  public float getEstimatedModuleSize() {
    return this.estimatedModuleSize;
  }

  int getCount() {
    return this.count;
  }

  void incrementCount() {
    this.count++;
  }

  // Row i and column j lie within a module of this center and the module sizes nearly agree.
  boolean aboutEquals(float moduleSize, float i, float j) {
    if ((Math.abs(i - getY()) <= moduleSize) && (Math.abs(j - getX()) <= moduleSize)) {
      float moduleSizeDiff = Math.abs(moduleSize - this.estimatedModuleSize);
      // Example: with an estimated size of 4, a sighting of size 7 differs by 3 and matches; one
      // of size 9 differs by 5 and does not.
      return (moduleSizeDiff <= 1.0F) || (moduleSizeDiff <= this.estimatedModuleSize);
    }
    return false;
  }
}
