/*
 * Puts the timeout, beep sound and camera-failure text into the CaptureActivity intent as extras,
 * then starts it for a result.
 */
package scan.qrcode;

import android.app.Activity;
import android.content.Intent;

import com.talronor.zxing.client.android.CaptureActivity;

import pl.sytarix.bossamobileid.R;

/**
 * Starts the QR code scanner; the scanned text comes back to the activity's onActivityResult with
 * request code 0.
 */
public class QrScanner {

    /**
     * Sixty seconds, passed as in_arg_timeout. CaptureActivityTest shows the scan ending cancelled
     * once such a timeout runs out.
     */
    private static final int SCAN_TIMEOUT_MS = 60000;

    public static void startScan(Activity activity) {
	Intent intent = new Intent(activity, CaptureActivity.class);
	intent.putExtra("in_arg_timeout", SCAN_TIMEOUT_MS);
	intent.putExtra("in_arg_beep_res_id", R.raw.beep);
	intent.putExtra("in_arg_camera_failure_msg", activity.getString(R.string.camera_failure));
	activity.startActivityForResult(intent, 0);
    }
}
