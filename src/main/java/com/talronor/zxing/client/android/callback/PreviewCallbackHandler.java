/*
 * Passes a camera preview frame to a registered Handler as a message whose arg1 and arg2 are the
 * screen resolution's x and y and whose object is the raw frame bytes; like the auto-focus relay,
 * each setHandler call serves one frame.
 */
package com.talronor.zxing.client.android.callback;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

final class PreviewCallbackHandler implements Camera.PreviewCallback {

   private static final String TAG = "PreviewCallbackHandler";

   private final CameraConfigurationManager cameraConfig;
   private final boolean oneShot;

   private Handler handler;
   private int what;

   PreviewCallbackHandler(CameraConfigurationManager configManager, boolean oneShot) {
      this.cameraConfig = configManager;
      this.oneShot = oneShot;
   }

   void setHandler(Handler handler, int what) {
      this.handler = handler;
      this.what = what;
   }

   @Override
   public void onPreviewFrame(byte[] data, Camera camera) {
      Point cameraResolution = this.cameraConfig.getScreenResolution();
      // When oneShot is false, the preview callback is removed from the camera after this frame.
      if (!this.oneShot) {
         camera.setPreviewCallback(null);
      }

      if (this.handler != null) {
         Message message = this.handler.obtainMessage(this.what, cameraResolution.x, cameraResolution.y, data);
         message.sendToTarget();
         this.handler = null;
      } else {
         Log.d(TAG, "Got preview callback, but no handler for it");
      }

   }
}
