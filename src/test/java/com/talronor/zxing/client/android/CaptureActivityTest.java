/*
 * Runs CaptureActivity under Robolectric with a simulated camera. device sets up the camera and
 * sound before the Application exists. scan starts the activity, fires the preview surface's
 * callbacks by hand, then feeds preview frames to the Camera object that CameraManager holds.
 * Idling the main looper after each frame delivers its decode result, after which the tests read
 * the activity's finishing state and result. device and scan are public static so that other tests
 * can reuse them.
 */
package com.talronor.zxing.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.talronor.zxing.client.android.callback.CameraManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import pl.sytarix.bossamobileid.R;

/**
 * LazyApplication defers creating the Application until device calls getApplication, by which time
 * the camera feature and camera info exist.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CaptureActivityTest {

    /** The device's part, set before the Application starts: a camera, and sounds that play. */
    public static void device() {
        // Set on the system context's package manager, because the Application does not exist yet.
        shadowOf(((Context) ((ActivityThread) RuntimeEnvironment.getActivityThread()).getSystemContext()).getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // Every media source reports 500 ms with no preparation delay, so the beep can play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        RuntimeEnvironment.getApplication();
    }

    /** Starts the scanner on intent and shows its camera one frame per text: a QR code, or none for null. */
    public static CaptureActivity scan(Intent intent, String... texts) throws Exception {
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The SurfaceView is the first child of the layout's root view.
        SurfaceHolder holder = ((SurfaceView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getHolder();
        // Calls surfaceCreated on every registered callback, which opens the camera and starts
        // scanning.
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks())
            callback.surfaceCreated(holder);
        // The opened Camera is read by reflection from CameraManager's camera field, since frames
        // enter through its preview callback.
        Field field = CameraManager.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(CameraManager.get());
        Camera.Size size = camera.getParameters().getPreviewSize();
        for (String text : texts) {
            // NV21: the luminance of each pixel, white here, then the colour
            byte[] frame = new byte[size.width * size.height * 3 / 2];
            Arrays.fill(frame, (byte) 255);
            if (text != null) {
                BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
                for (int y = 0; y < 200; y++)
                    for (int x = 0; x < 200; x++)
                        if (code.get(x, y))
                            frame[(y + (size.height - 200) / 2) * size.width + x + (size.width - 200) / 2] = 0;
            }
            shadowOf(camera).invokePreviewCallback(frame);
            // Runs the decode result, and anything the activity posts in response, before the next
            // frame.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    private static Intent intent() {
        return new Intent().putExtra("in_arg_timeout", 5000).putExtra("in_arg_beep_res_id", R.raw.beep)
                .putExtra("in_arg_camera_failure_msg", "no camera");
    }

    /** A camera that another app holds. */
    @Implements(Camera.class)
    public static class ShadowCameraInUse extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Before
    public void setUp() {
        device();
    }

    @Test
    public void frameWithoutCodeAsksForTheNextFrame() throws Exception {
        // A blank frame and then a code frame: the scan succeeds only if the blank frame led to
        // another preview request.
        CaptureActivity activity = scan(intent(), null, "next frame");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("next frame", shadowOf(activity).getResultIntent().getStringExtra("out_arg_scan_result"));
    }

    @Test
    public void timeoutOrBackEndsScanCancelled() throws Exception {
        CaptureActivity activity = scan(intent(), (String) null);
        // Together with the 100 ms below, this reaches the intent's 5000 ms timeout exactly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        activity = scan(intent());
        // onKeyDown must consume BACK and end the scan with RESULT_CANCELED and no data.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test
    @Config(shadows = ShadowCameraInUse.class)
    public void cameraInUseShowsTheErrorAndStartsNoScan() {
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class, intent()).setup().get();
        // Called directly with no holder, to reach the camera opening that ShadowCameraInUse makes
        // throw.
        activity.surfaceCreated(null);
        // A null handler means no decoding was started.
        assertNull(activity.getHandler());
        assertEquals("no camera", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
