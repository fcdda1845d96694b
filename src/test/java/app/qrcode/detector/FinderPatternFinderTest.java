/*
 * Draws a QR code into a larger frame and checks that FinderPatternFinder returns the code's three
 * finder centres as bottom-left, top-left and top-right. A stray pattern of another module size is
 * ignored.
 */
package app.qrcode.detector;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import org.junit.Test;

public class FinderPatternFinderTest {
  private static final int OFF = 100;

  // A 640x480 frame with the code drawn at OFF, scale pixels per module (quiet zone of 4 included).
  private static BitMatrix frame(String text, int scale) throws Exception {
    // A size of 0 gives the smallest matrix, one pixel per module.
    BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0);
    BitMatrix frame = new BitMatrix(640, 480);
    for (int y = 0; y < code.getHeight(); y++)
      for (int x = 0; x < code.getWidth(); x++)
        if (code.get(x, y)) frame.setRegion(OFF + x * scale, OFF + y * scale, scale, scale);
    return frame;
  }

  private static void assertAt(float x, float y, ResultPoint p) {
    assertEquals(x, p.getX(), 1f);
    assertEquals(y, p.getY(), 1f);
  }

  @Test
  public void findsTheThreeCentresInOrder() throws Exception {
    BitMatrix frame = frame("1234567890123456", 4);
    // A lone finder pattern of 5-pixel modules beside the code is pruned as the odd one out.
    BitMatrix lone = new QRCodeWriter().encode("1", BarcodeFormat.QR_CODE, 0, 0);
    for (int y = 0; y < 7; y++)
      for (int x = 0; x < 7; x++)
        if (lone.get(x + 4, y + 4)) frame.setRegion(400 + x * 5, 150 + y * 5, 5, 5);

    FinderPatternInfo info = new FinderPatternFinder(frame, null).find(null);
    // In a 21-module code the centres lie 3.5 modules inside each edge, behind a 4-module quiet
    // zone. That gives 7.5 and 4 + 17.5 = 21.5 modules, which are 130 and 186 px.
    float near = OFF + 7.5f * 4, far = OFF + 21.5f * 4;
    assertAt(near, far, info.getBottomLeft());
    assertAt(near, near, info.getTopLeft());
    assertAt(far, near, info.getTopRight());
  }
}
