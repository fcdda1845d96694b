/*
 * Holds one camera for the whole process, reached through init and then get; get returns null
 * until init has run. Calls go openDriver, startPreview, then requestPreviewFrame and
 * requestAutoFocus, with stopPreview and closeDriver taking things down. Both request methods do
 * nothing unless a camera is open and previewing. stopPreview clears the handler held by each
 * callback.
 */
package com.talronor.zxing.client.android.callback;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Owns the camera: opens and closes it, runs the preview and hands single preview frames and
 * auto-focus results to a handler.
 */
public final class CameraManager {

   private static CameraManager cameraManager;

   private final CameraConfigurationManager configManager;
   private final PreviewCallbackHandler previewCallback;
   private final AutoFocusHandler autoFocusCallback;
   private Camera camera;
   private boolean previewing;

   private CameraManager(Context context) {
      this.configManager = new CameraConfigurationManager(context);
      // Frames are requested one at a time with setOneShotPreviewCallback.
      this.previewCallback = new PreviewCallbackHandler(this.configManager, true);
      this.autoFocusCallback = new AutoFocusHandler();
   }

   public static void init(Context context) {
      // Must run before any get(); a later call replaces the instance.
      cameraManager = new CameraManager(context);
   }

   public static CameraManager get() {
      return cameraManager;
   }

   public void openDriver(SurfaceHolder holder) throws IOException {
      // Repeat calls while a camera is open are ignored and keep the first surface holder.
      if (this.camera == null) {
         // Camera.open gives null when the device has no back-facing camera.
         this.camera = Camera.open();
         if (this.camera == null) {
            throw new IOException("no camera");
         }
         this.camera.setPreviewDisplay(holder);
         this.configManager.setDesiredCameraParameters(this.camera);
      }
   }

   public void closeDriver() {
      if (this.camera != null) {
         // previewing is not reset here, so stopPreview must come first; otherwise, after
         // reopening, startPreview sees previewing still true and does nothing.
         this.camera.release();
         this.camera = null;
      }
   }

   public void startPreview() {
      // The flag makes repeat starts do nothing and gates the frame and focus requests.
      if (this.camera != null && !this.previewing) {
         this.camera.startPreview();
         this.previewing = true;
      }
   }

   public void stopPreview() {
      if (this.camera != null && this.previewing) {
         this.camera.setPreviewCallback(null);
         this.camera.stopPreview();
         this.previewCallback.setHandler(null, 0);
         this.autoFocusCallback.setHandler(null, 0);
         this.previewing = false;
      }
   }

   /**
    * The next preview frame reaches handler as message what, with the frame bytes in obj and its
    * width and height in arg1 and arg2.
    */
   public void requestPreviewFrame(Handler handler, int what) {
      if (this.camera != null && this.previewing) {
         this.previewCallback.setHandler(handler, what);
         // A one-shot callback delivers a single frame, so each further frame needs another call,
         // which CaptureActivityHandler makes after every miss.
         this.camera.setOneShotPreviewCallback(this.previewCallback);
      }
   }

   public void requestAutoFocus(Handler handler, int what) {
      if (this.camera != null && this.previewing) {
         this.autoFocusCallback.setHandler(handler, what);
         // autoFocus reports once per call, so CaptureActivityHandler asks again on each
         // AUTO_FOCUS message.
         this.camera.autoFocus(this.autoFocusCallback);
      }
   }

   /**
    * The centred square, three quarters of the shorter screen side, in which the code is to be
    * held.
    */
   public Rect getFramingRect() {
      Point screen = this.configManager.getScreenResolution();
      // Example: 1080 by 1920 gives side 810, left 135 and top 555, so the rectangle is (135, 555,
      // 945, 1365); integer division rounds down.
      int side = Math.min(screen.x, screen.y) * 3 / 4;
      int left = (screen.x - side) / 2;
      int top = (screen.y - side) / 2;
      return new Rect(left, top, left + side, top + side);
   }

}
