/*
 * Test view that ignores its attributes and on each draw paints two radius-25 circles centered at
 * (20,50) and (60,50).
 */
package com.talronor.zxing.client.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public final class ScannerView extends View
{
  public ScannerView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  @Override
  public void onDraw(Canvas canvas)
  {
    // A new Paint each draw. Anti-aliasing is switched on only after the red circle, so only the
    // blue one is smoothed.
    Paint paint = new Paint();
    paint.setColor(Color.RED);
    canvas.drawCircle(20.0F, 50.0F, 25.0F, paint);
    paint.setAntiAlias(true);
    paint.setColor(Color.BLUE);
    canvas.drawCircle(60.0F, 50.0F, 25.0F, paint);
  }
}
