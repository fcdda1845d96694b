/*
 * Polling callback for SmartActivity's inactivity timeout. Each message compares the idle seconds
 * with timeoutSeconds. At the limit it starts timeoutIntent, sets result 65535 and finishes the
 * activity. Otherwise it posts the next check one second later.
 */
package pl.sytarix.smartforms;

import android.os.Handler;
import android.os.Message;

class TimeoutHandler implements Handler.Callback {

	final SmartActivity activity;

	TimeoutHandler(SmartActivity smartActivity, ConstructorToken object) {
		this.activity = smartActivity;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Integer division floors the idle time. For example, 179999 ms gives 179, which is below
		// 180, so polling continues.
		if ((System.currentTimeMillis() - activity.lastActivityTime) / 1000 >= activity.timeoutSeconds) {
			activity.startActivity(activity.timeoutIntent);
			activity.setResult(65535);
			activity.finish();
		} else {
			activity.timeoutHandler.sendMessageDelayed(Message.obtain(), 1000);
		}
		return false;
	}
}
