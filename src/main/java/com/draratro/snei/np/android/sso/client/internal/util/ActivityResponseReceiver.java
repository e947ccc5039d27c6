package com.draratro.snei.np.android.sso.client.internal.util;

import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Receives the result of a sign-in screen (send(resultCode, bundle)) on the given handler's thread.
 */
public class ActivityResponseReceiver extends ResultReceiver {

	public ActivityResponseReceiver(Handler handler) {
		super(handler);
	}
}
