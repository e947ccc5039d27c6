package com.draratro.snei.np.android.sso.client;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.draratro.snei.np.android.sso.client.internal.callback.ResponseDispatcher;

/**
 * Opens the sign-in page (extra {@link WebViewActivity#KEY_CLIENT_REQUEST_URI}) in the external web browser
 * and waits for the browser to open the redirect URI, which the app's manifest routes to this activity.
 * The redirect goes back through {@link ResponseDispatcher} under "MPc"; leaving without one sends the
 * cancel code under "pD3".
 */
public class BrowserActivity extends Activity {

	private boolean resultSent = false;

	private int resumeCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getIntent().getData() != null) {
			// A redirect that started a new instance.
			onNewIntent(getIntent());
			return;
		}
		Bundle extras = getIntent().getExtras();
		String request = (extras == null) ? null : extras.getString(WebViewActivity.KEY_CLIENT_REQUEST_URI);
		if (TextUtils.isEmpty(request)) {
			sendError(-1895825153);
			finish();
			return;
		}
		if (savedInstanceState == null) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(request)).addCategory(Intent.CATEGORY_BROWSABLE));
			}
			catch (ActivityNotFoundException e) {
				sendError(-1895825153);
				finish();
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Uri redirect = intent.getData();
		if (redirect != null && !resultSent) {
			resultSent = true;
			Bundle response = new Bundle();
			response.putString("MPc", redirect.toString());
			ResponseDispatcher.getInstance().sendSuccess(response);
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The first resume follows the launch; another one means the user came back from the browser
		// without a redirect.
		if (++resumeCount > 1 && isCancelTaskOnSecondResume()) finish();
	}

	/**
	 * Whether coming back from the browser without a redirect cancels the sign-in.
	 */
	protected boolean isCancelTaskOnSecondResume() {
		return true;
	}

	@Override
	public void finish() {
		sendError(-2146500607);
		super.finish();
	}

	private void sendError(int errorCode) {
		if (!resultSent) {
			resultSent = true;
			Bundle error = new Bundle();
			error.putInt("pD3", errorCode);
			ResponseDispatcher.getInstance().sendError(error);
		}
	}
}
