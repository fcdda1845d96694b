/*
 * Turns one camera frame into a decoded QR result. The luminance plane is binarized and
 * FinderPatternFinder locates three finder centres. Their spacing gives the module size and the
 * symbol dimension. A perspective transform maps the module grid onto the image, GridSampler reads
 * it, and zxing's Decoder decodes the bits. Every reader failure along the way leaves as
 * NotFoundException, which CaptureActivityHandler answers by asking for the next frame.
 */
package app.qrcode.detector;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.GridSampler;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.common.PerspectiveTransform;
import com.google.zxing.common.detector.MathUtils;
import com.google.zxing.qrcode.decoder.Decoder;

import java.util.Hashtable;

// Finds a QR code in a preview frame through FinderPatternFinder and hands the sampled grid to zxing's decoder.
public final class Detector
{
  private Detector()
  {
  }

  /**
   * Decodes a whole NV21 frame, whose first dataWidth*dataHeight bytes are the luminance. The grid
   * is sampled without alignment patterns, taking the fourth corner from the three centers.
   */
  public static Result decode(byte[] yuvData, int dataWidth, int dataHeight, ResultPointCallback callback)
    throws NotFoundException
  {
    try {
      // The crop covers the whole frame and no horizontal flip is applied, so matrix coordinates
      // match frame coordinates.
      BitMatrix bits = new HybridBinarizer(new PlanarYUVLuminanceSource(yuvData, dataWidth, dataHeight, 0, 0, dataWidth, dataHeight, false)).getBlackMatrix();
      Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
      hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
      // The callback receives candidate points while the search runs.
      FinderPatternInfo info = new FinderPatternFinder(bits, callback).find(hints);
      FinderPattern topLeft = info.getTopLeft();
      FinderPattern topRight = info.getTopRight();
      FinderPattern bottomLeft = info.getBottomLeft();

      float moduleSize = (topLeft.getEstimatedModuleSize() + topRight.getEstimatedModuleSize() + bottomLeft.getEstimatedModuleSize()) / 3.0F;
      // The centers lie 3.5 modules in from the edges, so the symbol is 7 modules wider than their
      // distance; a QR dimension is always 4k+1.
      int dimension = (MathUtils.round(ResultPoint.distance(topLeft, topRight) / moduleSize) + MathUtils.round(ResultPoint.distance(topLeft, bottomLeft) / moduleSize)) / 2 + 7;
      // Example: centre spacings of 210 and 210 with module size 10 give (21 + 21) / 2 + 7 = 28;
      // 28 & 3 is 0, so the dimension becomes 29. A remainder of 1 is kept as it is.
      switch (dimension & 0x3) {
        case 0:
          dimension++;
          break;
        case 2:
          dimension--;
          break;
        case 3:
          // A remainder of 3 lies two away from a valid size in either direction, so the estimate
          // is rejected instead of guessed.
          throw NotFoundException.getNotFoundInstance();
      }

      float dimMinusThree = dimension - 3.5F;
      // Source points are module-centre coordinates, each finder centre sitting 3.5 modules in.
      // The fourth image point assumes a parallelogram: topRight minus topLeft plus bottomLeft.
      PerspectiveTransform transform = PerspectiveTransform.quadrilateralToQuadrilateral(3.5F, 3.5F, dimMinusThree, 3.5F, dimMinusThree, dimMinusThree, 3.5F, dimMinusThree, topLeft.getX(), topLeft.getY(), topRight.getX(), topRight.getY(), topRight.getX() - topLeft.getX() + bottomLeft.getX(), topRight.getY() - topLeft.getY() + bottomLeft.getY(), bottomLeft.getX(), bottomLeft.getY());
      // If sampling fails, it throws a ReaderException subtype, which the catch below turns into
      // the common NotFoundException.
      BitMatrix grid = GridSampler.getInstance().sampleGrid(bits, dimension, dimension, transform);
      DecoderResult decoded = new Decoder().decode(grid);
      // Result points are passed as null, so the result carries no locations.
      return new Result(decoded.getText(), decoded.getRawBytes(), null, BarcodeFormat.QR_CODE);
    } catch (ReaderException e) {
      throw NotFoundException.getNotFoundInstance();
    }
  }
}
