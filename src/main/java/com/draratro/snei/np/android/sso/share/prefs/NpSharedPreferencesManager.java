/*
 * Returns the named preferences file straight from the context, passing the name and mode through
 * unchanged.
 */
package com.draratro.snei.np.android.sso.share.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The sign-on client's private preferences files.
 */
public final class NpSharedPreferencesManager {

	private NpSharedPreferencesManager() {}

	public static SharedPreferences getNoBackupSharedPreferences(Context context, String name, int mode) {
		return context.getSharedPreferences(name, mode);
	}
}
