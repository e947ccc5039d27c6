/*
 * Formats messages with the English locale, so digits do not follow the device locale, and logs
 * them at debug or verbose level under the given tag.
 */
package com.draratro.snei.np.android.sso.share.util;

import android.util.Log;

import java.util.Locale;

/**
 * printf-style logging of the sign-on client.
 */
public final class NpLog {

	private NpLog() {}

	public static void debug(String tag, String format, Object... args) {
		Log.d(tag, String.format(Locale.ENGLISH, format, args));
	}

	public static void trace(String tag, String format, Object... args) {
		Log.v(tag, String.format(Locale.ENGLISH, format, args));
	}
}
