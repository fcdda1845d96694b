/*
 * Runs a single scan on the activity's Looper. The constructor starts the preview, asks
 * CameraManager for one frame and one focus result, and arms a timeout. Each DECODE message runs
 * Detector.decode on a frame. A miss requests another frame; a hit clears scanning, cancels the
 * timeout and hands the result and a grayscale bitmap to the activity. The scanning flag stops
 * both loops once a code is found or quitSynchronously runs.
 */
package com.talronor.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import app.qrcode.detector.Detector;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;

import com.talronor.zxing.client.android.callback.CameraManager;

/**
 * Runs a scan on the activity's thread: decodes one preview frame at a time until a code is found
 * or the timeout passes.
 */
final class CaptureActivityHandler extends Handler
{
  private static final int AUTO_FOCUS = 1;
  private static final int DECODE = 2;
  private static final int TIMEOUT = 3;
  // Sent by CaptureActivity.handleDecode with the result intent in obj.
  static final int RETURN_SCAN_RESULT = 7;

  private final CaptureActivity activity;
  private boolean scanning = true;

  CaptureActivityHandler(CaptureActivity activity, int timeoutMs)
  {
    this.activity = activity;
    CameraManager.get().startPreview();
    CameraManager.get().requestPreviewFrame(this, DECODE);
    CameraManager.get().requestAutoFocus(this, AUTO_FOCUS);
    // Unless decode or quitSynchronously removes it first, the timeout finishes the activity with
    // RESULT_CANCELED.
    sendEmptyMessageDelayed(TIMEOUT, timeoutMs);
  }

  @Override
  public void handleMessage(Message message)
  {
    switch (message.what) {
    case AUTO_FOCUS:
      // Focus again after each auto-focus result while the scan runs.
      if (this.scanning) CameraManager.get().requestAutoFocus(this, AUTO_FOCUS);
      break;
    case DECODE:
      // arg1 and arg2 carry the frame width and height, as CameraManager.requestPreviewFrame
      // promises.
      if (this.scanning) decode((byte[]) message.obj, message.arg1, message.arg2);
      break;
    case TIMEOUT:
      this.activity.setResult(Activity.RESULT_CANCELED);
      this.activity.finish();
      break;
    case RETURN_SCAN_RESULT:
      this.activity.setResult(Activity.RESULT_OK, (Intent) message.obj);
      this.activity.finish();
      break;
    }
  }

  private void decode(byte[] data, int width, int height)
  {
    Result result;
    try {
      // The viewfinder is the ResultPointCallback, so it receives candidate points during
      // decoding.
      result = Detector.decode(data, width, height, this.activity.getViewfinderView());
    } catch (NotFoundException e) {
      // Frames are requested one at a time, so this new request after each miss is what keeps the
      // scan going.
      CameraManager.get().requestPreviewFrame(this, DECODE);
      return;
    }
    // Cleared first, so AUTO_FOCUS or DECODE messages already queued do nothing more.
    this.scanning = false;
    removeMessages(TIMEOUT);
    this.activity.handleDecode(result, toBitmap(data, width, height));
  }

  // The first width * height bytes of an NV21 frame are its luminance, one byte per pixel.
  private static Bitmap toBitmap(byte[] data, int width, int height)
  {
    int[] pixels = new int[width * height];
    for (int i = 0; i < pixels.length; i++) {
      // Multiplying by 0x010101 copies the gray byte into red, green and blue: luminance 0x80
      // gives 0xff808080. The mask stops negative bytes from spreading sign bits.
      pixels[i] = 0xff000000 | (data[i] & 0xff) * 0x010101;
    }
    return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
  }

  /**
   * Stops the preview and the decoding; frames or focus results still queued are dropped.
   */
  void quitSynchronously()
  {
    this.scanning = false;
    CameraManager.get().stopPreview();
    removeMessages(AUTO_FOCUS);
    removeMessages(DECODE);
    removeMessages(TIMEOUT);
  }
}
