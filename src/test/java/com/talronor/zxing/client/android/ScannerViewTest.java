/*
 * Draws a ScannerView onto a Canvas that records each drawCircle call, and checks that there are
 * exactly two circles, red then blue, with the expected centres and radius.
 */
package com.talronor.zxing.client.android;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScannerViewTest {

    @Test
    public void drawsRedAndBlueCircle() {
        StringBuilder drawn = new StringBuilder();
        new ScannerView(RuntimeEnvironment.getApplication(), null).onDraw(new Canvas() {
            @Override
            public void drawCircle(float x, float y, float radius, Paint paint) {
                // Other drawing calls fall through to Canvas and are not recorded.
                drawn.append(x + "," + y + "," + radius + "," + paint.getColor() + " ");
            }
        });
        assertEquals("20.0,50.0,25.0," + Color.RED + " 60.0,50.0,25.0," + Color.BLUE + " ", drawn.toString());
    }
}
