/*
 * The average is fixed at construction, so one instance ranks a whole list against one value.
 * Example: with average 5, size 4.5 (off by 0.5) sorts before 6 (off by 1).
 */
package app.qrcode.detector;

import java.util.Comparator;

// Orders centers by the distance of their module size from the average, closest first.
final class AverageDistanceComparator implements Comparator<FinderPattern>
{
  private final float average;

  AverageDistanceComparator(float average)
  {
    this.average = average;
  }

  public int compare(FinderPattern a, FinderPattern b) {
    return Float.compare(Math.abs(a.getEstimatedModuleSize() - this.average), Math.abs(b.getEstimatedModuleSize() - this.average));
  }
}
