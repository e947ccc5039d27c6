/*
 * Receives sign-on events, which the manager posts on its handler thread.
 */
package com.draratro.snei.np.android.sso.client;

import android.os.Bundle;

public interface OnExternalSsoEventListener {

	void onExternalSsoEvent(SsoClientManager.SsoEventType type, Bundle data);
}
