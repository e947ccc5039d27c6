/*
 * Encodes server and auth-server errors as 32-bit codes by ORing either an HTTP status or a JSON
 * error code into one of four family prefixes. An HTTP status counts only in the range 100 to 599.
 * A JSON code counts only if it fits its family's range. Anything else becomes 0x82ffffff. The
 * JSON variants use the HTTP form instead when the status is 410 or 503, or when the JSON code is
 * -1.
 */
package com.ralverio.companionutil;

public class CompanionUtilSceServerError {
	/**
	 * The JSON code value that means no code was given, so the HTTP status is encoded instead.
	 */
	public static final int SCE_SERVER_ERROR_CODE_INVALID = -1;
	
  protected static final int SCE_SERVER_ERROR_UNEXPECTED = 0x82ffffff;

	/**
	 * For example, 401 gives 0x82E10000 | 0x191 = 0x82E10191, and 600 gives 0x82ffffff.
	 */
	public static int SCE_AUTH_SERVER_ERROR_HTTP_STATUS_CODE(int errorHttpStatusCode) {
    return toHttpStatusCode(errorHttpStatusCode, AUTH_HTTP_PREFIX, SCE_SERVER_ERROR_UNEXPECTED);
	}

	public static int SCE_AUTH_SERVER_ERROR_SERVER_JSON_CODE(int errorCode, int errorHttpStatusCode) {
    // Status 503 gives 0x82E101F7 whatever errorCode is.
    if (errorHttpStatusCode == 410 || errorHttpStatusCode == 503) {
			return SCE_AUTH_SERVER_ERROR_HTTP_STATUS_CODE(errorHttpStatusCode);
    }
    if (errorCode == SCE_SERVER_ERROR_CODE_INVALID) {
			return toHttpStatusCode(errorHttpStatusCode, AUTH_HTTP_PREFIX, SCE_SERVER_ERROR_UNEXPECTED);
    }
    // This rejects negative codes and anything above 0xFFFF, such as 0x10000. A code of 0x0025
    // gives 0x82E00025.
    if (fitsIn16Bits(errorCode)) {
			return AUTH_JSON_PREFIX | errorCode;
    }
    return SCE_SERVER_ERROR_UNEXPECTED;
	}

	public static int SCE_SERVER_ERROR_HTTP_STATUS_CODE(int errorHttpStatusCode) {
    return toHttpStatusCode(errorHttpStatusCode, SERVER_HTTP_PREFIX, SCE_SERVER_ERROR_UNEXPECTED);
	}

	/**
	 * For example, code 0x1234 with status 404 gives 0x82001234, and status 410 gives 0x82F0019A.
	 */
	public static int SCE_SERVER_ERROR_SERVER_JSON_CODE(int errorCode, int errorHttpStatusCode) {
    if (errorHttpStatusCode == 410 || errorHttpStatusCode == 503) {
			return SCE_SERVER_ERROR_HTTP_STATUS_CODE(errorHttpStatusCode);
    }
    if (errorCode == SCE_SERVER_ERROR_CODE_INVALID) {
			return toHttpStatusCode(errorHttpStatusCode, SERVER_HTTP_PREFIX, SCE_SERVER_ERROR_UNEXPECTED);
    }
    // Accepts 0 to 0x00BFFFFF; 0x00C00000 falls through to the unexpected code.
    if (fitsServerCode(errorCode)) {
			return SERVER_JSON_PREFIX | errorCode;
    }
    return SCE_SERVER_ERROR_UNEXPECTED;
	}
	/**
	 * The low 16 bits of each HTTP prefix and the low 24 bits of the server JSON prefix are zero,
	 * so ORing in an accepted value leaves that value intact.
	 */
	private static final int SERVER_JSON_PREFIX = 0x82000000;
	private static final int AUTH_JSON_PREFIX = 0x82E00000;
	private static final int AUTH_HTTP_PREFIX = 0x82E10000;
	private static final int SERVER_HTTP_PREFIX = 0x82F00000;
  /**
   * Each alias holds the same value as SCE_SERVER_ERROR_UNEXPECTED.
   */
  private static final int UNEXPECTED_ERROR_ALIAS_1 = SCE_SERVER_ERROR_UNEXPECTED;
  private static final int UNEXPECTED_ERROR_ALIAS_2 = SCE_SERVER_ERROR_UNEXPECTED;
  private static final int UNEXPECTED_ERROR_ALIAS_3 = SCE_SERVER_ERROR_UNEXPECTED;
  private static final int UNEXPECTED_ERROR_ALIAS_4 = SCE_SERVER_ERROR_UNEXPECTED;
  private static boolean isServerCodeInRange(int code) {
      return code >= 0 && code <= 0x00BFFFFF;
    }

  private static boolean isHttpStatusRange(int httpStatus) {
      return 100 <= httpStatus && httpStatus <= 599;
    }

  private static boolean fitsIn16Bits(int code) {
      return (code & 0x0000FFFF) == code;
    }

  /**
   * The range test alone already bounds the code to 24 bits.
   */
  private static boolean fitsServerCode(int code) {
      return (code & 0x00FFFFFF) == code && isServerCodeInRange(code);
    }

  private static int toServerJsonCode(int code, int httpStatus) {
      if (code == SCE_SERVER_ERROR_CODE_INVALID) {
          return toHttpStatusCode(httpStatus, SERVER_HTTP_PREFIX, UNEXPECTED_ERROR_ALIAS_4);
        }
      if (!fitsServerCode(code)) {
          return UNEXPECTED_ERROR_ALIAS_3;
        }
      return SERVER_JSON_PREFIX | code;
    }

  /**
   * The fallback is returned for a status outside 100 to 599; otherwise the status is ORed into
   * the prefix's zero low bits.
   */
  private static int toHttpStatusCode(int httpStatus, int prefix, int fallback) {
      if (!isHttpStatusRange(httpStatus)) {
          return fallback;
        }
      return prefix | httpStatus;
    }

  private static int toAuthJsonCode(int code, int httpStatus, int _1, int _2, int _3, int _4) {
      if (code == SCE_SERVER_ERROR_CODE_INVALID) {
          return toHttpStatusCode(httpStatus, AUTH_HTTP_PREFIX, UNEXPECTED_ERROR_ALIAS_1);
        }
      if (!fitsIn16Bits(code)) {
          return UNEXPECTED_ERROR_ALIAS_2;
        }
      return AUTH_JSON_PREFIX | code;
    }

  private static int toServerJsonCodeExtended(int code, int httpStatus, int _1, int _2, int _3, int _4) {
      if (code == SCE_SERVER_ERROR_CODE_INVALID) {
          return toHttpStatusCode(httpStatus, SERVER_HTTP_PREFIX, UNEXPECTED_ERROR_ALIAS_4);
        }
      if (!fitsServerCode(code)) {
          return UNEXPECTED_ERROR_ALIAS_1;
        }
      return SERVER_JSON_PREFIX | code;
    }
}
