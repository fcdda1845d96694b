package app.scan.core;

import com.google.zxing.ResultPoint;

public interface ResultPointCallback
{
  void foundPossibleResultPoint(ResultPoint point);
}
