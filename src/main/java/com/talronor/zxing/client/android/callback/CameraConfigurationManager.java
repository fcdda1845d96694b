/*
 * Reads the screen's pixel size once from the display metrics and applies it as the camera preview
 * size; CameraManager uses the same size for the framing rectangle.
 */
package com.talronor.zxing.client.android.callback;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.DisplayMetrics;

/**
 * Sizes the camera preview to the screen, so each preview frame is a screen resolution frame.
 */
final class CameraConfigurationManager {

   private final Point screenResolution;

   CameraConfigurationManager(Context context) {
      DisplayMetrics metrics = context.getResources().getDisplayMetrics();
      this.screenResolution = new Point(metrics.widthPixels, metrics.heightPixels);
   }

   Point getScreenResolution() {
      return this.screenResolution;
   }

   void setDesiredCameraParameters(Camera camera) {
      Camera.Parameters parameters = camera.getParameters();
      // Width and height are passed in the order the display reports them; openDriver calls this
      // before any preview starts.
      parameters.setPreviewSize(this.screenResolution.x, this.screenResolution.y);
      camera.setParameters(parameters);
   }

}
