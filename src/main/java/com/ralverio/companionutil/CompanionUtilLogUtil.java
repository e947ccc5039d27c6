/*
 * Wraps android.util.Log so that only warnings and errors are written, and only in debug builds;
 * the d, i and v calls have empty bodies and discard everything.
 */
package com.ralverio.companionutil;

import android.util.Log;

/**
 * @brief ログ出力ユーティリティ
 * @note 内部の処理に使用するためAppに公開されるべきクラス群ではない
 */
public class CompanionUtilLogUtil {
	// w()／e()のみBuildConfig.DEBUG時に出力、d()／i()／v()は出力しない
	static final boolean DEBUG = false;
	
	public static void w(String tag, String logStr) {
		if(BuildConfig.DEBUG) Log.w(tag, logStr);
	}
	public static void e(String tag, String logStr) {
		if(BuildConfig.DEBUG) Log.e(tag, logStr);
	}
	public static void d(String tag, String logStr) {
	}
	public static void i(String tag, String logStr) {
	}
	public static void v(String tag, String logStr) {
	}

}
