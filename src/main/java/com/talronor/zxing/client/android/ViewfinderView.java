/*
 * Draws over the camera preview around CameraManager's framing rectangle. Drawable overlays fill
 * the view and the bands around the rectangle. After that, onDraw shows either the decoded bitmap,
 * once drawResultBitmap has set it, or a white border plus yellow dots for points reported through
 * foundPossibleResultPoint. Those points collect in a list that onDraw empties after marking them.
 * The handler given to setHandler posts the redraw that shows them.
 */
package com.talronor.zxing.client.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.talronor.zxing.client.android.callback.CameraManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Overlay of the camera preview: the framing rectangle, the finder pattern centres found so far
 * and, after a decode, the decoded frame.
 */
public final class ViewfinderView extends View implements ResultPointCallback
{
  /**
   * One Paint is shared by all shapes, so style and colour are set again before each one.
   */
  private final Paint paint = new Paint();
  private final List<ResultPoint> possibleResultPoints = new ArrayList<ResultPoint>();
  private int backgroundResId;
  private int horizBlendResId;
  private int vertBlendResId;
  /**
   * Null until drawResultBitmap is called; once set, every onDraw shows it in place of the live
   * markers.
   */
  private Bitmap resultBitmap;
  private Handler handler;

  public ViewfinderView(Context context)
  {
    super(context);
  }

  /**
   * 0 leaves an overlay out. The background covers the view, the horizontal blend the bands above
   * and below the frame, the vertical blend the bands left and right of it.
   */
  public void setOverlayResources(int backgroundResId, int horizBlendResId, int vertBlendResId)
  {
    this.backgroundResId = backgroundResId;
    this.horizBlendResId = horizBlendResId;
    this.vertBlendResId = vertBlendResId;
  }

  public void setHandler(Handler handler)
  {
    this.handler = handler;
  }

  public void drawResultBitmap(Bitmap barcode)
  {
    this.resultBitmap = barcode;
    invalidate();
  }

  // Called while a frame is decoded; the redraw goes through the scan handler.
  @Override
  public void foundPossibleResultPoint(ResultPoint point)
  {
    this.possibleResultPoints.add(point);
    if (this.handler != null) {
      // Without a handler, the point is still stored and appears at the next redraw that happens
      // for another reason.
      this.handler.post(this::invalidate);
    }
  }

  @Override
  public void onDraw(Canvas canvas)
  {
    Rect frame = CameraManager.get().getFramingRect();
    int width = getWidth();
    int height = getHeight();
    // Bands meet without overlap. Example: on a 1080 by 1920 screen the frame is (135, 555, 945,
    // 1365), so the horizontal blend covers y 0 to 555 and 1365 to 1920, and the vertical blend
    // covers x 0 to 135 and 945 to 1080 between them.
    drawOverlay(canvas, this.backgroundResId, 0, 0, width, height);
    drawOverlay(canvas, this.horizBlendResId, 0, 0, width, frame.top);
    drawOverlay(canvas, this.horizBlendResId, 0, frame.bottom, width, height);
    drawOverlay(canvas, this.vertBlendResId, 0, frame.top, frame.left, frame.bottom);
    drawOverlay(canvas, this.vertBlendResId, frame.right, frame.top, width, frame.bottom);

    if (this.resultBitmap != null) {
      // The decoded frame is shown scaled into the framing rectangle.
      canvas.drawBitmap(this.resultBitmap, null, frame, this.paint);
      // The return skips the border and the dots; collected points stay in the list because only
      // the branch below clears it.
      return;
    }

    this.paint.setStyle(Paint.Style.STROKE);
    this.paint.setStrokeWidth(2.0F);
    this.paint.setColor(Color.WHITE);
    canvas.drawRect(frame, this.paint);

    this.paint.setStyle(Paint.Style.FILL);
    this.paint.setColor(Color.YELLOW);
    for (ResultPoint point : this.possibleResultPoints) {
      canvas.drawCircle(point.getX(), point.getY(), 6.0F, this.paint);
    }
    // Each found point is marked once.
    this.possibleResultPoints.clear();
  }

  private void drawOverlay(Canvas canvas, int resId, int left, int top, int right, int bottom)
  {
    if (resId != 0) {
      Drawable drawable = getContext().getResources().getDrawable(resId, null);
      drawable.setBounds(left, top, right, bottom);
      drawable.draw(canvas);
    }
  }
}
