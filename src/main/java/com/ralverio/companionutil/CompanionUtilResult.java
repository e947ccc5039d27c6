package com.ralverio.companionutil;

/**
 * A class defines results.<br>
 * Results include result codes, error codes.
 */
public class CompanionUtilResult {
	/** Indicates that operation successful.  */
	public static final int RESULT_OK = -1;

	/** Indicates that operation canceled.  */
	public static final int RESULT_CANCELED = 0;
	
	/**
	 * Package protected. Indicates that retry discovery servers.
	 **/
	static final int RETRY_DISCOVERY = 101;
	
	/**
	 * Error code, the case unknown error occurred.
	 */
	public static final int ERROR_UNKNOWN	= 100;
	
	/**
	 * Error code, the case bind server failed.
	 */
	public static final int ERROR_BIND_FAILED	= 2;
	
	/**
	 * Error code, the case session request failed.
	 */
	public static final int ERROR_SESSION_FAILED	= 3;
	
	/**
	 * Error code, the case not binding server.
	 */
	public static final int ERROR_NOT_BIND	= 4;
	
	/**
	 * Error code, the case parameter invalid.
	 */
	public static final int ERROR_INVALID_PARAM	= 5;
	
	/**
	 * Error code, the case permission is not grantted.
	 */
	public static final int ERROR_PERMISSION_NOT_GRANTED	= 6;
	
	/**
	 * Error code, the case account info input needed.
	 */
	public static final int ERROR_ACCOUNT_INFO_INPUT_NEEDED =7;
	
	/**
	 * Codes with the top four bits clear are moved into the 0x80f8 range by OR-ing in 0x80f80000.
	 * For example, 0x12 becomes 0x80f80012, which equals ERROR_DETAIL_ANOTHER_USER_IS_ACTIVE.
	 * Codes with any top bit set come back unchanged, including negatives and codes already
	 * converted, so a second call has no effect.
	 */
	static int convertErrorCode(int errorCode) {
		if ( (errorCode & 0xf0000000) == 0 ) {
			// Bits 16 to 27 of the input overlap the prefix, so 0x00010001 yields 0x80f90001
			// rather than a 0x80f8 code.
			return 0x80f80000 | (errorCode & 0x0fffffff);
		} else {
			return errorCode;
		}
	}
	
	/**
	 * Zero means no detail. Every other detail code below shares the 0x80f8 high half that
	 * convertErrorCode produces.
	 */
	static final int ERROR_DETAIL_NONE								= 0;

	static final int ERROR_DETAIL_MASK								= - com.lanlanix.ericapairing.R.id.ALT;

	static final int ERROR_DETAIL_SIGNIN_OAUTH_GENERIC				= 0x80f80a01;
	static final int ERROR_DETAIL_SIGNIN_LOGIN_GENERIC				= 0x80f80b01;

	static final int ERROR_DETAIL_AUTHORIZE_GENERIC					= 0x80f80c01;

	static final int ERROR_DETAIL_RESTRICTED_BY_PBTC				= 0x80f80021;
	static final int ERROR_DETAIL_LOGIN_MGR_BUSY					= 0x80f8001e;
	static final int ERROR_DETAIL_ALREADY_LOGGED_OUT				= 0x80f8001b;
	static final int ERROR_DETAIL_TOO_MANY_REGISTERED_DEVICES		= 0x80f8001a;
	static final int ERROR_DETAIL_PIN_IS_NEEDED						= 0x80f80014;
	static final int ERROR_DETAIL_NO_LOCAL_ACCOUNT					= 0x80f80015;
	static final int ERROR_DETAIL_PASSCODE_IS_NEEDED				= 0x80f80016;
	static final int ERROR_DETAIL_PASSCODE_IS_UNMATCHED				= 0x80f80018;
	static final int ERROR_DETAIL_PIN_IS_UNMATCHED					= 0x80f80017;
	static final int ERROR_DETAIL_OSK_USED_BY_ANOTHER_USER			= 0x80f80013;
	static final int ERROR_DETAIL_ANOTHER_USER_IS_ACTIVE			= 0x80f80012;
	static final int ERROR_DETAIL_BOOTING							= 0x80f80010;
	static final int ERROR_DETAIL_NO_CLIENT							= 0x80f8000f;
	static final int ERROR_DETAIL_INVALID_PARAMETER					= 0x80f8000e;
	static final int ERROR_DETAIL_DOWNLOADING						= 0x80f8000d;
	static final int ERROR_DETAIL_NO_SUCH_GAME						= 0x80f8000c;
	static final int ERROR_DETAIL_NOT_AUTHENTICATED					= 0x80f8000b;
	static final int ERROR_DETAIL_AUTH_FAILURE						= 0x80f80006;
	static final int ERROR_DETAIL_MAX_USER							= 0x80f80007;
	static final int ERROR_DETAIL_ALREADY_CONNECTED_SYSCOMP			= 0x80f80008;
	static final int ERROR_DETAIL_ALREADY_CONNECTED_GAMECOMP		= 0x80f80011;
	static final int ERROR_DETAIL_PROHIBITED						= 0x80f80009;
	static final int ERROR_DETAIL_NO_MEMORY							= 0x80f80005;
	
	static final int ERROR_DETAIL_BUSY								= 0x80f80001;
	static final int ERROR_DETAIL_CLIENT_MUST_UPDATE				= 0x80f80002;
	static final int ERROR_DETAIL_SERVER_OBSOLETE					= 0x80f80003;
	
	static final int ERROR_DETAIL_INTERNAL_ERROR					= 0x80f80901;
	
	static final int ERROR_DETAIL_NO_NETWORK						= 0x80f80801;
	static final int ERROR_DETAIL_NO_RESPONSE						= 0x80f80802;
	static final int ERROR_DETAIL_NETWORK_DISCONNECTED				= 0x80f80803;
}
