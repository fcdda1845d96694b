/*
 * Forwards a camera auto-focus result to a registered Android Handler, posting the success flag as
 * the message object after a 1.5-second delay.
 */
package com.talronor.zxing.client.android.callback;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

final class AutoFocusHandler implements Camera.AutoFocusCallback {

   private static final String TAG = "AutoFocusHandler";

   private Handler handler;
   private int what;

   void setHandler(Handler handler, int what) {
      this.handler = handler;
      this.what = what;
   }

   @Override
   public void onAutoFocus(boolean success, Camera camera) {
      if (this.handler != null) {
         Message message = this.handler.obtainMessage(this.what, success);
         this.handler.sendMessageDelayed(message, 1500L);
         // Clearing the handler makes each setHandler call serve one callback; later callbacks
         // only log.
         this.handler = null;
      } else {
         Log.d(TAG, "Got auto-focus callback, but no handler for it");
      }

   }

}
