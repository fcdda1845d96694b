/*
 * Full-screen activity that scans a QR code with the camera and returns the text. onCreate
 * requires its timeout, beep and error-message arguments as intent extras and builds a SurfaceView
 * under a ViewfinderView overlay. The camera opens through CameraManager only once the surface
 * exists, either at once in onResume or later in surfaceCreated, and a CaptureActivityHandler is
 * then created with the timeout. Decoded results arrive in handleDecode, which beeps, shows the
 * bitmap and posts the result intent to the handler. Every pause stops the handler, closes the
 * camera and finishes the activity, and a camera failure shows a dialog whose dismissal also
 * finishes it.
 */
package com.talronor.zxing.client.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.zxing.Result;

import com.talronor.zxing.client.android.callback.CameraManager;

import java.io.IOException;

public final class CaptureActivity extends Activity
  implements SurfaceHolder.Callback, DialogInterface.OnClickListener, DialogInterface.OnCancelListener
{
  /**
   * The default is replaced in onCreate by the required "in_arg_timeout" extra.
   */
  private int timeoutMs = 10;
  private int beepResId;
  private int backgroundResId;
  private int horizBlendResId;
  private int vertBlendResId;
  private String cameraFailureMsg;
  private CaptureActivityHandler handler;
  private ViewfinderView viewfinderView;
  /**
   * Tracks the surface lifecycle so the camera opens only once per surface and onResume knows
   * whether to wait for surfaceCreated.
   */
  private boolean hasSurface;
  private MediaPlayer mediaPlayer;

  private SurfaceView surfaceView;
  private final MediaPlayer.OnCompletionListener beepListener = new BeepCompletionListener(null);

  /**
   * Only the key's presence is checked, not its value or type.
   */
  private void requireExtra(String s) { if (!getIntent().hasExtra(s))
      throw new IllegalArgumentException(s + " activity call argument not provided for:" + CaptureActivity.class.getName());
  }

  private void showCameraError()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("QRCode Capture");
    builder.setMessage(this.cameraFailureMsg);
    builder.setPositiveButton("OK", this);
    builder.setOnCancelListener(this);
    builder.show();
  }

  public Handler getHandler() {
    return this.handler;
  }

  public ViewfinderView getViewfinderView() {
    return this.viewfinderView;
  }

  protected void initBeepSound() {
    // Builds the player once. Resumes after the first skip this block while mediaPlayer is set.
    if (this.mediaPlayer == null) {
      // The volume keys adjust the beep stream.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      this.mediaPlayer = new MediaPlayer();
      this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
      this.mediaPlayer.setOnCompletionListener(this.beepListener);

      AssetFileDescriptor file = getResources().openRawResourceFd(this.beepResId);
      try {
        this.mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());

        file.close();
        this.mediaPlayer.setVolume(0.1F, 0.1F);
        this.mediaPlayer.prepare();
        Log.v("ZXIng", "Beep player created");
      } catch (IOException e) {
        // With mediaPlayer null, handleDecode skips the beep and the scan continues without sound.
        Log.e("ZXIng", "Cannot create player for beep", e);
        this.mediaPlayer = null;
      }
    }
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    finish();
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    finish();
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The feature must be requested before setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    requireExtra("in_arg_timeout"); requireExtra("in_arg_beep_res_id"); requireExtra("in_arg_camera_failure_msg");

    Intent intent = getIntent();
    try
    {
      this.timeoutMs = intent.getIntExtra("in_arg_timeout", 0);
      this.beepResId = intent.getIntExtra("in_arg_beep_res_id", 0);
      this.cameraFailureMsg = intent.getStringExtra("in_arg_camera_failure_msg");
      // These three resource ids are optional, and 0 is passed on when absent.
      this.backgroundResId = intent.getIntExtra("in_arg_background_res_id", 0);
      this.horizBlendResId = intent.getIntExtra("in_arg_horiz_blend_res_id", 0);
      this.vertBlendResId = intent.getIntExtra("in_arg_vert_blend_res_id", 0);
    } catch (ClassCastException e) {
      throw new IllegalArgumentException("wrong argument type", e);
    }

    // Stops the screen dimming during a scan.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    FrameLayout frameLayout = new FrameLayout(this);
    ViewGroup.LayoutParams fullLayout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    frameLayout.setLayoutParams(fullLayout);

    this.surfaceView = new SurfaceView(this);
    this.surfaceView.setLayoutParams(fullLayout);
    frameLayout.addView(this.surfaceView);

    this.viewfinderView = new ViewfinderView(this);
    this.viewfinderView.setLayoutParams(fullLayout);
    this.viewfinderView.setOverlayResources(this.backgroundResId, this.horizBlendResId, this.vertBlendResId);
    frameLayout.addView(this.viewfinderView);

    setContentView(frameLayout);

    // Must run before any CameraManager.get() call in initCamera or onPause.
    CameraManager.init(getApplication());
    this.handler = null;
    this.hasSurface = false;
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // Releases the beep player so its native resources are freed.
    if (this.mediaPlayer != null) this.mediaPlayer.release();
    this.mediaPlayer = null;
    Log.v("ZXIng", "destroy");
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // The focus and camera keys are swallowed.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // Back reports RESULT_CANCELED to the caller instead of a scan result.
      setResult(RESULT_CANCELED);
      finish();
      return true;
    }if ((keyCode == KeyEvent.KEYCODE_FOCUS) || (keyCode == KeyEvent.KEYCODE_CAMERA)) return true;

    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onPause()
  {
    super.onPause();

    // The handler is stopped and dropped before the camera driver closes. A later initCamera
    // builds a fresh one.
    if (this.handler != null) {
      this.handler.quitSynchronously();
      this.handler = null;
    }

    CameraManager.get().closeDriver();

    // The activity never survives a pause, so onResume only runs for a fresh launch.
    finish();
  }

  @Override
  protected void onResume()
  {
    super.onResume();

    SurfaceHolder surfaceHolder = this.surfaceView.getHolder();
    // On resume the surface may already exist. Otherwise the camera opens in surfaceCreated.
    if (this.hasSurface) {
      initCamera(surfaceHolder);
    } else {
      surfaceHolder.addCallback(this);
      surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    initBeepSound();
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
  {
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder)
  {
    // The guard keeps a repeated callback from opening the camera twice.
    if (!this.hasSurface) {
      this.hasSurface = true;
      initCamera(holder);
    }
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder)
  {
    // Cleared so the next onResume registers the callback again rather than using a gone surface.
    this.hasSurface = false;
  }

  public void handleDecode(Result rawResult, Bitmap barcode) {
    if (this.mediaPlayer != null) {
      this.mediaPlayer.start();
    }

    this.viewfinderView.drawResultBitmap(barcode);

    // The reply intent reuses the launching intent's action. The decoded text goes under
    // "out_arg_scan_result".
    Intent intent = new Intent(getIntent().getAction());
    intent.putExtra("out_arg_scan_result", rawResult.getText());
    // The result intent reaches the handler in obj.
    Message message = Message.obtain(this.handler, CaptureActivityHandler.RETURN_SCAN_RESULT);
    message.obj = intent;
    this.handler.sendMessage(message);
  }

  protected void initCamera(SurfaceHolder surfaceHolder)
  {
    try
    {
      // On either failure the handler is never created and the dialog leads to finish.
      CameraManager.get().openDriver(surfaceHolder);
    } catch (IOException e) {
      Log.w("ZXIng", "cannot open camera", e);
      showCameraError();
      return;
    } catch (RuntimeException e) {
      Log.w("ZXIng", "init camera problem", e);
      showCameraError();
      return;
    }

    // The handler is created only once per camera opening, and the viewfinder gets the same
    // instance.
    if (this.handler == null) {
      this.handler = new CaptureActivityHandler(this, this.timeoutMs);
      this.viewfinderView.setHandler(this.handler);
    }
  }

  public void drawViewfinder()
  {
    this.viewfinderView.invalidate();
  }
}
