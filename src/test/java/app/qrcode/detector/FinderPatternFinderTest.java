package app.qrcode.detector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.scan.core.NotFoundException;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class FinderPatternFinderTest {
  private static final int OFF = 100;

  // A 640x480 frame with the code drawn at OFF, scale pixels per module (quiet zone of 4 included).
  private static BitMatrix frame(String text, int scale) throws Exception {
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

    FinderPatternInfo info = new FinderPatternFinder(new app.scan.core.common.BitMatrix(frame), null).find(null);
    float near = OFF + 7.5f * 4, far = OFF + 21.5f * 4;
    assertAt(near, far, info.getBottomLeft());
    assertAt(near, near, info.getTopLeft());
    assertAt(far, near, info.getTopRight());
  }

  @Test
  public void decodesAnNv21Frame() throws Exception {
    String challenge = "0123abcd:0:7:12345678901234567890123456^070123^Pay|rent#now";
    BitMatrix frame = frame(challenge, 3);
    byte[] nv21 = new byte[640 * 480 * 3 / 2];
    for (int i = 0; i < nv21.length; i++)
      nv21[i] = (byte) (i >= 640 * 480 ? 128 : frame.get(i % 640, i / 640) ? 0 : 255);
    List<ResultPoint> seen = new ArrayList<>();
    assertEquals(challenge, Detector.decode(nv21, 640, 480, seen::add).getText());
    assertTrue(seen.size() >= 3);

    // A frame without a code, and one whose data modules are spoilt, are not found.
    for (int i = 0; i < 640 * 480; i++) {
      int x = i % 640, y = i / 640;
      if (x > OFF + 15 * 3 && y > OFF + 15 * 3) nv21[i] = (byte) (x / 3 % 2 == 0 ? 0 : 255);
    }
    try {
      Detector.decode(nv21, 640, 480, null);
      fail();
    } catch (NotFoundException expected) {
    }
    try {
      Detector.decode(new byte[640 * 480 * 3 / 2], 640, 480, null);
      fail();
    } catch (NotFoundException expected) {
    }
  }
}
