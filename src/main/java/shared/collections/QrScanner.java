package shared.collections;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public final class QrScanner
{
  private QrScanner()
  {
  }

  @SuppressWarnings("unchecked")
  public static void sort(Vector vector, Comparator comparator) {
    Collections.sort(vector, comparator);
  }
}
