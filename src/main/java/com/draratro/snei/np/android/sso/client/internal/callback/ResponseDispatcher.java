/*
 * Keeps one process-wide receiver for sign-in results and delivers at most one result to it:
 * sending a success or an error clears the receiver, so later sends are dropped until another
 * receiver is set. Every method synchronizes on the single, lazily created instance.
 */
package com.draratro.snei.np.android.sso.client.internal.callback;

import android.app.Activity;
import android.os.Bundle;

import com.draratro.snei.np.android.sso.client.internal.util.ActivityResponseReceiver;

public final class ResponseDispatcher {
	
	private static ResponseDispatcher instance = null;

	public static synchronized ResponseDispatcher getInstance() {
		if (instance == null) {
			instance = new ResponseDispatcher();
		}
		return instance;
	}
	
	private ActivityResponseReceiver receiver = null;

	public synchronized void setReceiver (ActivityResponseReceiver resultReceiver) {
		// A null argument is ignored, leaving any current receiver in place.
		if (resultReceiver != null) {
			sendError(new Bundle()); // Cancels a previously set receiver, if any.
			this.receiver = resultReceiver;
		}
	}
	
	/**
	 * Drops the receiver without sending it anything, unlike replacing it through setReceiver.
	 */
	public synchronized void clearReceiver() {
		if (receiver != null) {
			receiver = null;
		}
	}

	public synchronized void sendSuccess(Bundle result) {
		if (receiver != null) {
			receiver.send(Activity.RESULT_OK, result);
			receiver = null;
		}
	}
	
	public synchronized void sendError(Bundle error) {
		if (receiver != null) {
			receiver.send(Activity.RESULT_CANCELED, error);
			receiver = null;
		}
	}
	
	public synchronized boolean hasReceiver() {
		return (receiver != null);
	}
	
}
