/*
 * Turns numeric error codes into localized message strings for two situations, login and game
 * boot, looking resources up by name at run time. Known codes map to fixed messages, and some
 * codes share one message. Code 0, and for game boot code 10, yield the empty string. Unknown
 * codes get a generic message followed by a hexadecimal code derived through
 * CompanionUtilResult.convertErrorCode.
 */
package com.ralverio.companionutil;

import android.content.Context;

import java.util.Locale;

/**
 * @brief 表示メッセージ文字列生成ユーティリティ
 * @note 内部の処理に使用するためAppに公開されるべきクラス群ではない
 * 
 */
public class CompanionUtilLogUtilErrorString {
	
	// ユーザが登録可能なPS4端末台数
	private static final int DEVICE_REGISTER_MAX = 16;

	/*
	 * メッセージ文字列生成
	 */
	public static String getStringForLogin(Context context, int err) {
		String outStr = "";

		switch(err) 
		{
		// エラーなし
		case 0:
			// Code 0 returns the empty string.
			break;
		// ログインできない
		case 30: 
			outStr = context.getResources().getString(R_string(context, "com_ralverio_companionutil_msg_comp_error_could_not_login"));
			break;
		// PS4本体で自身のユーザID登録上限台数を超えている場合のエラー
		case 26: 
			// The resource's format placeholder receives "16", the value of DEVICE_REGISTER_MAX.
			outStr = String.format(context.getResources().getString(R_string(context, "com_ralverio_companionutil_msg_error_register_device_over")) , Integer.toString(DEVICE_REGISTER_MAX));
			break;
		// ログインできない
		case 6:  
			// Codes 6, 14 and 30 all map to the same could-not-login message.
			outStr = context.getResources().getString(R_string(context, "com_ralverio_companionutil_msg_comp_error_could_not_login"));
			break;

		// ログインできない
		case 14: 
			outStr = context.getResources().getString(R_string(context, "com_ralverio_companionutil_msg_comp_error_could_not_login"));
			break;
		
		// 同時サインイン台数の制限
		case 7:
			outStr = context.getResources().getString(R_string(context, "com_ralverio_companionutil_msg_login_error_maximum_user_logon"));
			break;

		// PS4本体でサインインしていない場合のエラー
		case 21: 
			outStr = context.getResources().getString(R_string(context, "com_ralverio_companionutil_msg_error_comp_not_signed_in_ps4"));
			break;
		
		// システムアップデートが必要
		case 3: 
			outStr = context.getResources().getString(R_string(context, "com_ralverio_companionutil_msg_comp_error_need_system_update"));
			break;
		// この端末IDのアプリ起動が必要
		case 2:	
			outStr = context.getResources().getString(R_string(context, "com_ralverio_companionutil_msg_comp_error_need_this_app"));
			break;
		// コンパニオンアプリが起動している
		case 8: 
			outStr = context.getResources().getString(R_string(context, "com_ralverio_companionutil_msg_comp_error_close_syscomp"));
			break;
		// ゲーム利用を制限する時間帯です
		case 33:
			outStr = context.getResources().getString(R_string(context, "com_ralverio_companionutil_msg_login_error_play_time")); 
			break;
		// タイムアウト
		case 2050: 
			outStr = context.getResources().getString(R_string(context, "com_ralverio_companionutil_msg_comp_error_connection_timeout"));
			break;
		// ネットワークエラー
		case 2051: 
			outStr = context.getResources().getString(R_string(context, "com_ralverio_companionutil_msg_error_while_network_connection"));
			break;
			
		// コンパニオンアプリが起動している
		case 17:  
			outStr = context.getResources().getString(R_string(context, "com_ralverio_companionutil_msg_comp_error_close_gamecomp"));
			break;
		default:
			// 想定外エラー
			outStr = context.getResources().getString(R_string(context, "com_ralverio_companionutil_msg_error_occurred")); // "エラーが発生しました"
			outStr += "\n";
			// Appends the converted code in upper-case hex on a new line; for example, a converted
			// value of 0x8012ab gives "(C-8012AB)". Locale.ENGLISH keeps the case conversion
			// independent of the device locale.
			outStr += "(C-"+ Integer.toHexString(CompanionUtilResult.convertErrorCode(err)).toUpperCase(Locale.ENGLISH) + ")";
			break;
		}
		return outStr;
	}
	
	/*
	 * メッセージ文字列生成
	 */
	public static String getStringForGameBoot(Context context, int err) {

		String outStr = "";
		switch(err) 
		{
		// エラーなし
		case 0:
			break;
		// コンパニオンアプリが起動している
		case 8:
			outStr = context.getResources().getString(R_string(context, "com_ralverio_companionutil_msg_comp_error_close_syscomp"));
			break;
		// 表示しない
		case 10: 
			// Code 10 returns the empty string, like code 0.
			break;

		// 起動できない
		case 12: 
			// Codes 12, 14 and 16 share the could-not-start message.
			outStr = context.getResources().getString(R_string(context, "com_ralverio_companionutil_msg_comp_error_could_not_start"));
			break;

		// 起動できない
		case 14:
			outStr = context.getResources().getString(R_string(context, "com_ralverio_companionutil_msg_comp_error_could_not_start"));
			break;
			
		// コンパニオンアプリが起動している
		case 17: 
			outStr = context.getResources().getString(R_string(context, "com_ralverio_companionutil_msg_comp_error_close_gamecomp"));
			break;
		// 他ユーザーが使用中
		case 18: 
			outStr = context.getResources().getString(R_string(context, "com_ralverio_companionutil_msg_comp_error_other_user_using"));
			break;
		// 起動できない
		case 16:	
			outStr = context.getResources().getString(R_string(context, "com_ralverio_companionutil_msg_comp_error_could_not_start"));
			break;
		// タイムアウト
		case 2050: 
			outStr = context.getResources().getString(R_string(context, "com_ralverio_companionutil_msg_comp_error_connection_timeout"));
			break;
		// ネットワークエラー
		case 2051: 
			outStr = context.getResources().getString(R_string(context, "com_ralverio_companionutil_msg_error_while_network_connection"));
			break;
		// 想定外エラー
		default:
		{
			outStr = context.getResources().getString(R_string(context, "com_ralverio_companionutil_msg_error_occurred")); // "エラーが発生しました"
			outStr += "\n";

			// エラーの数値だけ表示する（ダイアログ表示用)
			outStr += "(C-"+ Integer.toHexString(CompanionUtilResult.convertErrorCode(err)).toUpperCase(Locale.ENGLISH) + ")";

			// The early return gives the same result as breaking out of the switch.
			return outStr;
			}
		}

		return outStr;

	}

	/*
	 * 文字列リソースID取得
	 */
	private static int R_string(Context context, String name) {
		// Resolves the id by name through CompanionUtilResource, so every message key above must
		// exist as a string resource.
		return CompanionUtilResource.getResourceId(context, "string", name);
	}
}
