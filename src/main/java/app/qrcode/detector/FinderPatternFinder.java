/*
 * Finds the three square finder marks of a QR code in a binary image. find scans every few rows
 * for dark-light-dark-light-dark runs near the 1:1:3:1:1 ratio, which checkRatio tests.
 * handlePossibleCenter then confirms each hit by re-scanning vertically and horizontally through
 * its center. It either bumps the count of a matching FinderPattern in possibleCenters or adds a
 * new one. After the scan, find removes candidates whose module size is off, keeps three, and
 * orders them. possibleCenters and crossCheckStates are instance state shared by these calls, and
 * find does not clear possibleCenters.
 */
package app.qrcode.detector;

import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.BitMatrix;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

public class FinderPatternFinder
{
  private final BitMatrix image;
  /**
   * Holds FinderPattern objects. A pattern confirmed again at a later scan row raises its count
   * instead of adding a duplicate.
   */
  private final Vector possibleCenters = new Vector();
  /**
   * Set once the row jump toward the third pattern has been made. From then on each confirmation
   * asks areSizesConsistent whether to stop.
   */
  private boolean hasSkipped;
  /**
   * One buffer reused by both cross-checks in handlePossibleCenter, so concurrent calls on one
   * instance would overwrite each other's counts.
   */
  private final int[] crossCheckStates = new int[5];
  /**
   * May be null, in which case new candidates are not reported.
   */
  private final ResultPointCallback resultPointCallback;

  public FinderPatternFinder(BitMatrix image, ResultPointCallback resultPointCallback)
  {
    this.image = image;
    this.resultPointCallback = resultPointCallback;
  }

  /**
   * end is the index just past the fifth run, so this steps back over runs 4 and 3 and half of run
   * 2. Counts 1,1,3,1,1 with end 7 give 7-1-1-1.5 = 3.5, the middle of the center run.
   */
  private static float centerFromEnd(int[] stateCount, int end) {
    return end - stateCount[4] - stateCount[3] - stateCount[2] / 2.0F;
  }

  // Checks whether the five run lengths come close to the 1:1:3:1:1 ratio of a finder pattern.
  protected static boolean checkRatio(int[] stateCount) {
    int totalFinderSize = 0;
    for (int i = 0; i < 5; i++) {
      int count = stateCount[i];
      if (count == 0) {
        return false;
      }
      totalFinderSize += count;
    }
    if (totalFinderSize < 7) {
      return false;
    }

    // Fixed point with 8 fractional bits keeps integer math. Counts 2,2,6,2,2 give total 14,
    // moduleSize (14<<8)/7 = 512 and maxVariance 256. Each outer run is 512, with difference 0.
    // The center is 1536 against 3*512, so it passes. Each run may stray under half a module, and
    // the center under 1.5 modules.
    int moduleSize = (totalFinderSize << 8) / 7;
    int maxVariance = moduleSize / 2;

    return (Math.abs(moduleSize - (stateCount[0] << 8)) < maxVariance) && (Math.abs(moduleSize - (stateCount[1] << 8)) < maxVariance) && (Math.abs(3 * moduleSize - (stateCount[2] << 8)) < 3 * maxVariance) && (Math.abs(moduleSize - (stateCount[3] << 8)) < maxVariance) && (Math.abs(moduleSize - (stateCount[4] << 8)) < maxVariance);
  }

  /**
   * Zeroes and returns the shared buffer so each cross-check starts from empty counts.
   */
  private int[] clearCrossCheckStates() {
    crossCheckStates[0] = 0;
    crossCheckStates[1] = 0;
    crossCheckStates[2] = 0;
    crossCheckStates[3] = 0;
    crossCheckStates[4] = 0;
    return crossCheckStates;
  }

  // Cross-checks a horizontal candidate vertically and then horizontally again; records the center if both agree.
  protected boolean handlePossibleCenter(int[] stateCount, int i, int j) {
    // The total width of the horizontal hit. It later gives the module size, total/7, and bounds
    // how far the cross-check totals may differ.
    int stateCountTotal = stateCount[0] + stateCount[1] + stateCount[2] + stateCount[3] + stateCount[4];
    // Column of the center run's middle, where j is the column just past the fifth run.
    int centerJ = (int)centerFromEnd(stateCount, j);
    // No outer run in the vertical check may exceed the horizontal center run, which ends a scan
    // that has wandered off the pattern.
    int maxCount = stateCount[2];
    BitMatrix image = this.image;
    int maxI = image.getHeight();

    float centerI = Float.NaN;
    int[] crossCheckStates = clearCrossCheckStates();
    int i2 = i;
    // BitMatrix.get takes (x, y), so this walks up column centerJ from row i through the dark
    // center, then a light run, then a dark run. Reaching row 0 before the light run rejects the
    // candidate.
    while ((i2 >= 0) && (image.get(centerJ, i2))) {
      crossCheckStates[2] += 1;
      i2--;
    }
    if (i2 >= 0) {
      while ((i2 >= 0) && (!image.get(centerJ, i2)) && (crossCheckStates[1] <= maxCount)) {
        crossCheckStates[1] += 1;
        i2--;
      }

      if ((i2 >= 0) && (crossCheckStates[1] <= maxCount)) {
        while ((i2 >= 0) && (image.get(centerJ, i2)) && (crossCheckStates[0] <= maxCount)) {
          crossCheckStates[0] += 1;
          i2--;
        }
        if (crossCheckStates[0] <= maxCount) {
          // Same walk downward from the row below i. Reaching the bottom edge rejects, as does an
          // outer run hitting maxCount.
          i2 = i + 1;
          while ((i2 < maxI) && (image.get(centerJ, i2))) {
            crossCheckStates[2] += 1;
            i2++;
          }
          if (i2 != maxI) {
            while ((i2 < maxI) && (!image.get(centerJ, i2)) && (crossCheckStates[3] < maxCount)) {
              crossCheckStates[3] += 1;
              i2++;
            }
            if ((i2 != maxI) && (crossCheckStates[3] < maxCount)) {
              while ((i2 < maxI) && (image.get(centerJ, i2)) && (crossCheckStates[4] < maxCount)) {
                crossCheckStates[4] += 1;
                i2++;
              }

              // The vertical total must lie within 40% of the horizontal one, since 5*|diff| <
              // 2*total, and its runs must pass checkRatio. centerI is then the refined row of the
              // center.
              if ((crossCheckStates[4] < maxCount) && 5 * Math.abs(crossCheckStates[0] + crossCheckStates[1] + crossCheckStates[2] + crossCheckStates[3] + crossCheckStates[4] - stateCountTotal) < 2 * stateCountTotal && checkRatio(crossCheckStates))
              {
                centerI = centerFromEnd(crossCheckStates, i2);
              }
            }
          }
        }
      }
    }if (!(Float.isNaN(centerI))) {
      // Second pass along the refined row centerI, starting at the original column centerJ, to
      // refine the column in the same way.
      i = (int)centerI;
      maxCount = stateCount[2];
      image = this.image;
      int maxJ = image.getWidth();
      float centerJ2 = Float.NaN;
      crossCheckStates = clearCrossCheckStates();
      j = centerJ;
      while ((j >= 0) && (image.get(j, i))) {
        crossCheckStates[2] += 1;
        j--;
      }
      if (j >= 0) {
        while ((j >= 0) && (!image.get(j, i)) && (crossCheckStates[1] <= maxCount)) {
          crossCheckStates[1] += 1;
          j--;
        }
        if ((j >= 0) && (crossCheckStates[1] <= maxCount)) {
          while ((j >= 0) && (image.get(j, i)) && (crossCheckStates[0] <= maxCount)) {
            crossCheckStates[0] += 1;
            j--;
          }
          if (crossCheckStates[0] <= maxCount) {
            j = centerJ + 1;
            while ((j < maxJ) && (image.get(j, i))) {
              crossCheckStates[2] += 1;
              j++;
            }
            if (j != maxJ) {
              while ((j < maxJ) && (!image.get(j, i)) && (crossCheckStates[3] < maxCount)) {
                crossCheckStates[3] += 1;
                j++;
              }
              if ((j != maxJ) && (crossCheckStates[3] < maxCount)) {
                while ((j < maxJ) && (image.get(j, i)) && (crossCheckStates[4] < maxCount)) {
                  crossCheckStates[4] += 1;
                  j++;
                }

                // This pass is stricter: the total must be within 20% of the horizontal total,
                // since 5*|diff| < total.
                if ((crossCheckStates[4] < maxCount) && 5 * Math.abs(crossCheckStates[0] + crossCheckStates[1] + crossCheckStates[2] + crossCheckStates[3] + crossCheckStates[4] - stateCountTotal) < stateCountTotal && checkRatio(crossCheckStates))
                {
                  centerJ2 = centerFromEnd(crossCheckStates, j);
                }
              }
            }
          }
        }
      }if (!(Float.isNaN(centerJ2))) {
        float estimatedModuleSize = stateCountTotal / 7.0F;

        int max = this.possibleCenters.size();
        for (int index = 0; index < max; index++) {
          FinderPattern center = (FinderPattern)this.possibleCenters.elementAt(index);
          // A candidate matching an existing pattern in size and position adds to that pattern's
          // count rather than to the list. Either way the hit counts as confirmed.
          if (center.aboutEquals(estimatedModuleSize, centerI, centerJ2))
          {
            center.incrementCount();

            return true;
          }
        }
        // FinderPattern takes x then y, that is column then row.
        FinderPattern point = new FinderPattern(centerJ2, centerI, estimatedModuleSize);
        this.possibleCenters.addElement(point);
        if (this.resultPointCallback != null) {
          this.resultPointCallback.foundPossibleResultPoint(point);
        }
        return true;
      }
    }

    return false;
  }

  /**
   * Needs at least three candidates confirmed twice or more. It then compares the summed deviation
   * of every candidate's module size from the mean against 5% of sizeSum. find uses the result to
   * end its scan early.
   */
  private boolean areSizesConsistent() {
    int max = this.possibleCenters.size();
    float sizeSum = 0.0F;
    int countWithMinTwo = 0;
    for (int center = 0; center < max; center++) {
      FinderPattern pattern = (FinderPattern)this.possibleCenters.elementAt(center);
      if (pattern.getCount() >= 2) {
        countWithMinTwo++;
        sizeSum += pattern.getEstimatedModuleSize();
      }
    }

    if (countWithMinTwo < 3) {
      return false;
    }

    float moduleSize = sizeSum / max;
    float sum = 0.0F;
    for (int center = 0; center < max; center++) {
      sum += Math.abs(((FinderPattern)this.possibleCenters.elementAt(center)).getEstimatedModuleSize() - moduleSize);
    }

    return sum <= 0.05F * sizeSum;
  }

  FinderPatternInfo find(Hashtable hints)
    throws NotFoundException
  {
    // TRY_HARDER only needs to be present as a key; its value is not read.
    boolean tryHarder = (hints != null) && (hints.containsKey(DecodeHintType.TRY_HARDER));

    BitMatrix image = this.image;
    int maxI = image.getHeight();
    int maxJ = image.getWidth();

    // Row step scales with height: a 480-row image gives 3*480/228 = 6. Anything under 3, or
    // TRY_HARDER, uses 3.
    int iSkip = 3 * maxI / 228;
    if ((iSkip < 3) || (tryHarder)) {
      iSkip = 3;
    }

    int[] stateCount = new int[5];
    boolean done = false;
    for (int i = iSkip - 1; (i < maxI) && (!done); i += iSkip)
    {
      stateCount[0] = 0;
      stateCount[1] = 0;
      stateCount[2] = 0;
      stateCount[3] = 0;
      stateCount[4] = 0;
      int currentState = 0;
      // Even states count dark runs (0, 2, 4) and odd states count light runs. A dark pixel in a
      // light state or a light pixel in a dark state moves to the next state.
      for (int j = 0; j < maxJ; j++) {
        if (this.image.get(j, i)) {
          if ((currentState & 0x1) == 1) {
            currentState++;
          }
          stateCount[currentState] += 1;
        } else if ((currentState & 0x1) == 0) {
          if (currentState == 4) {
            if (checkRatio(stateCount)) {
              // A light pixel after run 4 closes a five-run window. j points one past it, as
              // handlePossibleCenter expects.
              boolean confirmed = handlePossibleCenter(stateCount, i, j);
              if (confirmed) {
                // After a confirmation, rows are scanned two apart to gather repeat hits on the
                // same patterns.
                iSkip = 2;
                if (this.hasSkipped) {
                  done = areSizesConsistent();
                } else {
                  // Once two confirmed centers exist, jump ahead to where the third one is expected.
                  int rowSkip = 0;
                  int max = this.possibleCenters.size();
                  if (max > 1) {
                    FinderPattern p1 = null;
                    for (int k = 0; k < max; k++) {
                      FinderPattern p2 = (FinderPattern)this.possibleCenters.elementAt(k);
                      if (p2.getCount() >= 2) {
                        if (p1 == null) {
                          p1 = p2;
                        } else {
                          this.hasSkipped = true;
                          // With two twice-confirmed centers such as (100,100) and (300,110),
                          // rowSkip is (200-10)/2 = 95. With stateCount[2] = 9, i then jumps
                          // 95-9-2 = 84 rows. Setting j to maxJ-1 ends the current row.
                          rowSkip = (int)(Math.abs(p1.getX() - p2.getX()) - Math.abs(p1.getY() - p2.getY())) / 2;
                          break;
                        }
                      }
                    }
                  }
                  if (rowSkip > stateCount[2]) {
                    i += rowSkip - stateCount[2] - 2;
                    j = maxJ - 1;
                  }
                }
                // After a confirmed hit the counts start over, because its runs belong to the
                // recorded pattern.
                stateCount[0] = 0;
                stateCount[1] = 0;
                stateCount[2] = 0;
                stateCount[3] = 0;
                stateCount[4] = 0;
                currentState = 0;
              } else {
                // On a failed window the last dark-light-dark runs become the first three. The
                // current light pixel starts run 3, so a pattern overlapping the rejected window
                // can still be found.
                stateCount[0] = stateCount[2];
                stateCount[1] = stateCount[3];
                stateCount[2] = stateCount[4];
                stateCount[3] = 1;
                stateCount[4] = 0;
                currentState = 3;
              }
            } else {
              stateCount[0] = stateCount[2];
              stateCount[1] = stateCount[3];
              stateCount[2] = stateCount[4];
              stateCount[3] = 1;
              stateCount[4] = 0;
              currentState = 3;
            }
          } else {
            stateCount[(++currentState)] += 1;
          }
        } else {
          stateCount[currentState] += 1;
        }
      }

      // A pattern touching the right edge never sees a closing light pixel, so the row end is
      // tested here with maxJ as the end index.
      if (checkRatio(stateCount)) {
        boolean confirmed = handlePossibleCenter(stateCount, i, maxJ);
        if (confirmed) {
          iSkip = stateCount[0];
          if (this.hasSkipped) {
            done = areSizesConsistent();
          }
        }
      }

    }

    int patternSize = this.possibleCenters.size();
    if (patternSize < 3)
    {
      // Fewer than three candidates after all rows means no code was found.
      throw NotFoundException.getNotFoundInstance();
    }

    float totalModuleSize = 0.0F;
    float square = 0.0F;
    float dev;
    // Drop candidates whose module size strays too far from the average.
    if (patternSize > 3)
    {
      for (int i = 0; i < patternSize; i++) {
        dev = ((FinderPattern)this.possibleCenters.elementAt(i)).getEstimatedModuleSize();
        totalModuleSize += dev;
        square += dev * dev;
      }
      // Mean and population standard deviation of the module sizes. Sizes 4,4,4,8 give mean 5,
      // mean square 28 and stdDev sqrt(3), about 1.73.
      dev = totalModuleSize / patternSize;
      float stdDev = (float)Math.sqrt(square / patternSize - dev * dev);

      Collections.sort(this.possibleCenters, new ModuleSizeComparator(dev));

      // Limit is the larger of 20% of the mean and one stdDev. In the example, max(1.0, 1.73)
      // drops the 8, which is off by 3, and keeps each 4. Removal stops once three remain.
      float limit = Math.max(0.2F * dev, stdDev);

      for (int i = 0; (i < this.possibleCenters.size()) && (this.possibleCenters.size() > 3); i++) {
        FinderPattern pattern = (FinderPattern)this.possibleCenters.elementAt(i);
        if (Math.abs(pattern.getEstimatedModuleSize() - dev) > limit) {
          // i-- offsets the shift caused by removeElementAt so the next element is not skipped.
          this.possibleCenters.removeElementAt(i);
          i--;
        }
      }
    }

    // Keep only the three candidates closest to the average module size.
    if (this.possibleCenters.size() > 3)
    {
      totalModuleSize = 0.0F;

      for (int i = 0; i < this.possibleCenters.size(); i++) {
        FinderPattern pattern = (FinderPattern)this.possibleCenters.elementAt(i);
        totalModuleSize += pattern.getEstimatedModuleSize();
      }
      dev = totalModuleSize / this.possibleCenters.size();

      Collections.sort(this.possibleCenters, new AverageDistanceComparator(dev));

      // setSize(3) drops the elements after the third once sorted.
      this.possibleCenters.setSize(3);
    }

    FinderPattern[] patterns = { (FinderPattern)this.possibleCenters.elementAt(0), (FinderPattern)this.possibleCenters.elementAt(1), (FinderPattern)this.possibleCenters.elementAt(2) };

    // ZXing reorders the three points in place into its bottom-left, top-left, top-right order for
    // FinderPatternInfo.
    ResultPoint.orderBestPatterns(patterns);

    return new FinderPatternInfo(patterns);
  }
}
