/*
 * Swaps a and b compared with AverageDistanceComparator. With average 5, size 6 (off by 1) sorts
 * before 4.5 (off by 0.5), and equal distances compare as equal.
 */
package app.qrcode.detector;

import java.util.Comparator;

// Orders centers by the distance of their module size from the average, furthest first.
final class ModuleSizeComparator implements Comparator<FinderPattern>
{
  private final float average;

  ModuleSizeComparator(float average)
  {
    this.average = average;
  }

  public int compare(FinderPattern a, FinderPattern b) {
    return Float.compare(Math.abs(b.getEstimatedModuleSize() - this.average), Math.abs(a.getEstimatedModuleSize() - this.average));
  }
}
