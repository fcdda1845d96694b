package app.scan.core;

import com.google.zxing.ResultPoint;

public final class PatternOrder
{
  private PatternOrder()
  {
  }

  // Puts the three centers in bottom-left, top-left, top-right order.
  public static void orderBestPatterns(ResultPoint[] patterns) {
    ResultPoint.orderBestPatterns(patterns);
  }
}
