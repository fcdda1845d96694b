package app.scan.core.common;

// The binarized image, black pixels true, read through zxing's matrix.
public final class BitMatrix
{
  public final int width;
  public final int height;
  private final com.google.zxing.common.BitMatrix bits;

  public BitMatrix(com.google.zxing.common.BitMatrix bits)
  {
    this.bits = bits;
    this.width = bits.getWidth();
    this.height = bits.getHeight();
  }

  public boolean get(int x, int y) {
    return this.bits.get(x, y);
  }
}
