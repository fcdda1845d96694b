/*
 * Collects a 16-digit activation code, either typed or scanned from a QR code, and turns it into a
 * seed stored in the application. onCreate generates and shows a random start code, and activate's
 * checksum ties the entered code to it, so it is saved and restored across recreation. activate
 * accepts a code only when its first three digits match a SHA-1-based checksum. It then needs
 * READ_PHONE_STATE before it stores the seed and moves on to PinActivity. A missing permission is
 * requested, and the result callback reruns activate with the field's text; camera permission is
 * handled the same way before scanning.
 */
package pl.sytarix.bossamobileid.gui;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import scan.qrcode.QrScanner;
import app.log.MobileLog;
import crypto.sha1.Sha1Digest;
import otp.challenge.PrefixGenerator;

import pl.sytarix.bossamobileid.MobileIDApplication;
import pl.sytarix.bossamobileid.R;
import pl.sytarix.smartforms.IconType;
import pl.sytarix.smartforms.PopupDialog;
import pl.sytarix.smartforms.PopupType;
import pl.sytarix.smartforms.SeparatedEditText;
import pl.sytarix.smartforms.SmartActivity;
import pl.sytarix.smartforms.SmartDialogListener;
import pl.sytarix.smartforms.TextAlignment;

public class ActivationActivity extends SmartActivity implements View.OnClickListener, SmartDialogListener, TextWatcher {

    private SeparatedEditText codeEditText;
    private TextView startCodeView;
    private String startCode;
    private Button cancelButton;
    private Button okButton;
    private Button scanButton;

    /**
     * A wrong length, any non-digit or a checksum mismatch leaves digest null, which shows dialog
     * 1.
     */
    private void activate(String initString) {
	byte[] digest = null;

	if (initString == null)
	    throw new IllegalArgumentException("no initString");

	if (startCode == null)
	    throw new IllegalArgumentException("no start code");

	if (initString.length() == 16) {

	    boolean digits = true;

	    for (int i = 0; i < initString.length(); i++) {
		char c = initString.charAt(i);

		if (c < '0' || c > '9')
		    digits = false;

	    }

	    if (digits) {
		Sha1Digest sha1 = new Sha1Digest();
		// The digest covers the start code followed by the last 13 digits, so the same code fails
		// under a different start code.
		sha1.update(startCode.getBytes());
		sha1.update(initString.substring(3).getBytes());
		digest = sha1.digest();

		// the first three digits are a checksum of the rest
		int check = (initString.charAt(0) - 48) * 100;
		check += (initString.charAt(1) - 48) * 10;
		check += initString.charAt(2) - 48;

		// The masks keep both bytes unsigned. Worked example: digest bytes 0x12 and 0x34 give
		// 0x1234 = 4660, and 4660 % 1000 = 660, so the code must begin with "660".
		int checksum = ((digest[0] & 0xff) << 8) | (digest[1] & 0xff);

		checksum = checksum % 1000;

		if (check != checksum)
		    digest = null;

	    }

	}

	if (digest == null) {
	    showDialog(1);
	} else {
	    // The whole SHA-1 digest, not just the two checksum bytes, is the seed passed to
	    // storeSeed.
	    if (ContextCompat.checkSelfPermission(getApplicationContext(),
		    Manifest.permission.READ_PHONE_STATE)== PackageManager.PERMISSION_GRANTED) {
		MobileIDApplication app = (MobileIDApplication) getApplicationContext();
		app.storeSeed(digest);
		Toast.makeText(ActivationActivity.this, R.string.activation_finished,
			Toast.LENGTH_SHORT).show();

		Intent intent = new Intent(ActivationActivity.this, PinActivity.class);
		startActivity(intent);
		finish();
	    } else {
		Toast.makeText(this,R.string.activation_phone_state_perm, Toast.LENGTH_LONG).show();
		Log.w(TAG, "Permission:  is not granted. Requesting permission");
		// The request code sends the answer to onRequestPermissionsResult, which calls activate
		// again.
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE},
				MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
	    }
	}
    }

    @Override
    public void afterTextChanged(Editable s) {

	// OK stays disabled until the field reports a length of 16, so the button reaches activate
	// only with a full-length code; a scan calls activate directly without this check.
	if (codeEditText.getFormattedLength() == 16) {
	    hideKeyboard();
	    okButton.setEnabled(true);
	} else
	    okButton.setEnabled(false);

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
	    int after) {

    }

    @Override
    public void onClick(View v) {

        // There is no return here; the later checks just don't match the scan button.
        if(v == scanButton){

            if (ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                QrScanner.startScan(ActivationActivity.this);
            } else{
                Log.w(TAG, "Permission:  is not granted. Requesting permission");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                        MY_PERMISSIONS_REQUEST_CAMERA);

            }
        }

	if (v == cancelButton) {
	    showDialog(2);
	    return;
	}

	if (v == okButton)
	    activate(codeEditText.getSeparatedText().toString());

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	setContentView(R.layout.activation_activity);

	codeEditText = (SeparatedEditText) findViewById(R.id.activationCodeEditText);
	codeEditText.configure('-', 16, 4);
	codeEditText.addTextChangedListener(this);

        okButton = (Button) findViewById(R.id.okButton);
        okButton.setOnClickListener(this);
        okButton.setEnabled(false);

        cancelButton = (Button) findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(this);

        scanButton = (Button) findViewById(R.id.scanButton);

        MobileIDApplication app = (MobileIDApplication) getApplicationContext();

        // Without a camera the scan button is hidden and never gets a listener, so onClick cannot
        // start a scan.
        if(app.isCameraAvailable()){
            scanButton.setOnClickListener(this);
        }else{
            scanButton.setVisibility(View.GONE);
        }

        startCodeView = (TextView) findViewById(R.id.startCodeTextView);
        // A new start code is made on every creation; onRestoreInstanceState swaps in the saved
        // one so an already computed activation code stays valid.
        startCode = PrefixGenerator.generatePrefix();
        startCodeView.setText(startCode);

        showKeyboard(codeEditText, scanButton);

        registerFocusableView(okButton);
        registerFocusableView(cancelButton);

        ImageButton rightImgButton = (ImageButton) findViewById(R.id.switchRightImageButton);
        rightImgButton.setVisibility(View.GONE);
        ImageButton leftImgButton = (ImageButton) findViewById(R.id.switchLeftImageButton);
        leftImgButton.setVisibility(View.GONE);

        TextView titleView = (TextView) findViewById(R.id.titleTextView);
        titleView.setText(R.string.activation);

       ImageView imageView = (ImageView) findViewById(R.id.titleImageView);
       imageView.setImageResource(R.drawable.wizard);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        PopupDialog dialog;

        // Dialog 1 is an info popup with only an OK button. Dialog 2 asks to confirm exit and
        // reports the answer to this activity through onPositive and onNegative.
        switch (id) {

            case 1:
                dialog = new PopupDialog(id, this, PopupType.INFO_POPUP);
                dialog.setTitleWithIcon(R.string.security_warning, IconType.WARN_ICON);
                dialog.setAlignedMessage(R.string.invalid_activation_code,
                        TextAlignment.CENTER);
                dialog.setPositiveButton(R.string.ok);
                return dialog;

            case 2:
                dialog = new PopupDialog(id, this, PopupType.QUESTION_POPUP,
                        this);

                dialog.setTitleAndText(R.string.exit,
                        R.string.exit_confirm);
                return dialog;

        }

        throw new IllegalArgumentException("wrong dialog id:" + id);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back does not leave directly; it opens the exit confirmation and consumes the key. Other
        // keys return false without reaching the superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            showDialog(2);
            return true;
        }

        return false;
    }

    @Override
    public void onNegative(int dialogId, Object tag) {

    }

    /**
     * Dialog 2 is the only dialog built with this listener, so a positive answer means the user
     * confirmed leaving activation.
     */
    @Override
    public void onPositive(int dialogId, Object tag) {
        Toast.makeText(this, R.string.activation_cancelled, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MY_PERMISSIONS_REQUEST_CAMERA && grantResults.length > 0 && grantResults[0]
                == PackageManager.PERMISSION_GRANTED) {
            QrScanner.startScan(ActivationActivity.this);
        }
        // Uses the field's text, which onSmartResult also fills with the scanned code, so the
        // retry works for both ways of entering a code.
        if (requestCode == MY_PERMISSIONS_REQUEST_READ_PHONE_STATE && grantResults.length > 0 && grantResults[0]
                == PackageManager.PERMISSION_GRANTED) {
            activate(codeEditText.getSeparatedText().toString());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
	super.onRestoreInstanceState(savedInstanceState);

	// This is null when nothing was saved, and then the code from onCreate is kept.
	String startCode = savedInstanceState.getString(STARTCODE_KEY);

	if (startCode != null)
	    this.startCode = startCode;

	startCodeView.setText(this.startCode);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
	outState.putString(STARTCODE_KEY, startCode);
	super.onSaveInstanceState(outState);
    }

    @Override
    public void onSmartResult(int requestCode, int resultCode, Intent data) {
	switch (requestCode) {
	// Request code 0 is handled as the scanner's result. The field is cleared first, so a
	// cancelled scan leaves it empty.
	case 0: {
	    codeEditText.setText("");

	    if (resultCode == RESULT_OK) {
		String scanText = data.getStringExtra("out_arg_scan_result");

		if (scanText == null) {
		    MobileLog.error(this, "Empty capture activity result");
		    throw new RuntimeException("Empty SCAN_RESULT");
		}

		// The scanned text is shown in the field first, so a later permission retry can read it
		// back from there.
		codeEditText.setText(scanText);
		activate(scanText);
	    }
	}
	}
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    private static final String TAG = "ContentValues";
    private static final String STARTCODE_KEY = "STARTCODE";
    /**
     * These request codes tell the two permission answers apart in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 1;
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 2;
}
