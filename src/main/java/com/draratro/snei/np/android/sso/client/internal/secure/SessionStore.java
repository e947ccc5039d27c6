package com.draratro.snei.np.android.sso.client.internal.secure;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.draratro.snei.np.android.sso.client.SsoType;
import com.draratro.snei.np.android.sso.share.prefs.NpSharedPreferencesManager;

/**
 * <p>
 * Caches the NP SSO sign-in state in a no-backup {@link SharedPreferences} file.
 * </p>
 * 
 * <p>
 * The user ID, session ID and SSO type are stored as they are. A further value is stored encrypted under a key built
 * from three strings.
 * </p>
 */
public class SessionStore {

	/**
	 * One lock for all instances and static calls, guarding the shared preferences file.
	 */
	private static Object LOCK = new Object();

	private static final String 
			KEY_USERID = "TUH", 
			KEY_SESSION_ID = "DBy", 
			KEY_SSO_TYPE = "CuK", 
			KEY_CODEC_TYPE = "HL2";

	/**
	 * Codes stored for each SsoType. Changing one makes existing caches read as a different type,
	 * which readSessionFor clears.
	 */
	private static final String
			VALUE_SSO_ACCOUNTMANAGER = "Nua",
			VALUE_SSO_WEBBROWSER = "LjN", 
			VALUE_SSO_INAPP = "pTc", 
			VALUE_SSO_SERVICE = "mni";

	private final Context context;
	private final SsoType ssoType;

	public SessionStore(final Context context, final SsoType ssoType) {
		this.context = context;
		this.ssoType = ssoType;
	}

	/**
	 * Clears all cached data.
	 * 
	 * @return true if the data was cleared
	 */
	public boolean clearSession() {
		return clearSessionFor(context);
	}

	/**
	 * @param userId
	 * @return Session Id if valid SSO User data exists for the given userId, null otherwise
	 */
	public String readCachedValue(final String userId) {
		return readCachedValueFor(context, userId);
	}
	
	/**
	 * Clears all cached data unless it belongs to the given userId.
	 * 
	 * @param userId
	 * @return true if the data was cleared
	 */
	public boolean clearSessionExcept(final String userId) {
		return clearSessionExceptFor(context, userId);
	}

	/**
	 * Stores the session and the value, encrypted.
	 * 
	 * @return true if successfully written to store
	 */
	public boolean storeSession(final String userId, final String sessionId,
			final String keyPart1, final String keyPart2,
			final String keyPart3, final String value) {
		return storeSessionFor(context, ssoType, userId, sessionId,
				keyPart1, keyPart2, keyPart3, value);
	}

	/**
	 * @return the decrypted stored value if valid data exists for the given userId and sessionId, null otherwise
	 */
	public String readSession(final String userId, final String sessionId,
			final String keyPart1, final String keyPart2,
			final String keyPart3) {
		return readSessionFor(context, ssoType, userId, sessionId,
				keyPart1, keyPart2, keyPart3);
	}

	/**
	 * @param userId
	 * @return Session Id if valid SSO User data exists for the given userId, null otherwise
	 */
	public static String readCachedValueFor(final Context context,
			final String userId) {
		synchronized (LOCK) {
			final SharedPreferences prefs = getPrefs(context);
			final String cachedUserId = prefs.getString(KEY_USERID, null);
			// An empty cached user clears the store. A different user returns null and keeps the
			// data. A matching user with no session clears the store.
			if (TextUtils.isEmpty(cachedUserId)) {
				clearAll(context);
			} else if (cachedUserId.equals(userId)) {
				final String sessionId = prefs.getString(KEY_SESSION_ID, null);
				if (TextUtils.isEmpty(sessionId)) {
					clearAll(context);
				} else {
					return sessionId;
				}
			}
		}
		return null;
	}

	/**
	 * Clears all cached data unless it belongs to the given userId.
	 * 
	 * @param userId
	 * @return true if the data was cleared
	 */
	public static boolean clearSessionExceptFor(final Context context,
			final String userId) {
		synchronized (LOCK) {
			final SharedPreferences prefs = getPrefs(context);
			if (prefs == null) {
				return false;
			}
			boolean clearAll;
			// An empty userId clears everything.
			if (TextUtils.isEmpty(userId)) {
				clearAll = true;
			} else {
				final String cachedUserId = prefs.getString(KEY_USERID, null);
				clearAll = TextUtils.isEmpty(cachedUserId)
						|| !cachedUserId.equals(userId);
			}
			if (!clearAll)
				return false;
			return clearAll(context);
		}
	}

	/**
	 * Stores the session and the value, encrypted.
	 * 
	 * @return true if successfully written to store
	 */
	public static boolean storeSessionFor(final Context context,
			final SsoType ssoType, final String userId,
			final String sessionId, final String keyPart1,
			final String keyPart2, final String keyPart3,
			final String value) {
		// value must be non-empty because encrypt returns null for empty input.
		if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(sessionId)
				|| TextUtils.isEmpty(value))
			return false;

		// 1: AES codec
		final SecureCodec codec = SecureCodecFactory.getCodec(context, 1);
		if (codec == null)
			return false;

		// Can return null, e.g. without an Android ID. putString with null removes the key, so
		// readSessionFor then returns null.
		final String encryptedValue = codec
				.encrypt(value);
		// Drops the cached cipher so the next encrypt uses its own salt and IV.
		codec.clearCiphers();

		// Keys are plain concatenations. ("ab", "c", "d") and ("a", "bc", "d") both give "abcd",
		// and a null part is appended as "null".
		final String storageKey = buildKey(keyPart1, keyPart2,
				keyPart3);

		synchronized (LOCK) {
			final SharedPreferences.Editor editor = getPrefs(context).edit();

			editor.putString(KEY_USERID, userId);
			editor.putString(KEY_SESSION_ID, sessionId);
			editor.putString(KEY_SSO_TYPE, ssoTypeToCode(ssoType));
			// Each distinct key adds an entry; old entries stay until clearAll.
			editor.putString(storageKey, encryptedValue);
			editor.putInt(KEY_CODEC_TYPE, codec.getCodecType());

			// commit writes synchronously and returns whether the write succeeded.
			return editor.commit();
		}
	}

	/**
	 * @return the decrypted stored value if valid data exists for the given userId and sessionId, null otherwise
	 */
	public static String readSessionFor(final Context context,
			final SsoType ssoType, final String userId,
			final String sessionId, final String keyPart1,
			final String keyPart2, final String keyPart3) {
		if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(sessionId))
			return null;

		final SecureCodec codec;
		final String encryptedValue;
		synchronized (LOCK) {
			final SharedPreferences prefs = getPrefs(context);

			// A missing type defaults to ssoType.name(), which is not one of the codes. It maps to
			// null, so the store is cleared.
			final SsoType cachedSsoType = ssoTypeFromCode(prefs.getString(KEY_SSO_TYPE, ssoType.name()));
			// clear the cache if the SSO type is not identical
			if (!ssoType.equals(cachedSsoType)) {
				clearAll(context);
				return null;
			}
			
			final String cachedUserId = prefs.getString(KEY_USERID, null);
			final String cachedSessionId = prefs.getString(KEY_SESSION_ID, null);
			if (TextUtils.isEmpty(cachedUserId)
					|| TextUtils.isEmpty(cachedSessionId)) {
				clearAll(context);
				return null;
			}

			// Another user or session returns null but keeps the cached data.
			if (!userId.equals(cachedUserId)
					|| !sessionId.equals(cachedSessionId))
				return null;

			final String storageKey = buildKey(keyPart1, keyPart2,
					keyPart3);
			encryptedValue = prefs.getString(storageKey, null);
			if (TextUtils.isEmpty(encryptedValue)) {
				return null;
			}

			// Uses the codec recorded at store time; a missing type reads as -1.
			codec = SecureCodecFactory.getCodec(context, 
					prefs.getInt(KEY_CODEC_TYPE, -1));
			if (codec == null) {
				clearAll(context);
				return null;
			}
		}

		// Decryption runs outside the lock.
		final String text = codec.decrypt(encryptedValue);

		codec.clearCiphers();
		return text;
	}

	/**
	 * Clears all cached data.
	 * 
	 * @return true if the data was cleared
	 */
	public static boolean clearSessionFor(final Context context) {
		synchronized (LOCK) {
			return clearAll(context);
		}
	}

	private static boolean clearAll(final Context context) {
		final SharedPreferences prefs = getPrefs(context);
		if (prefs == null) {
			return false;
		}
		final SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		return editor.commit();
	}

	private static SharedPreferences getPrefs(final Context context) {
		return NpSharedPreferencesManager.getNoBackupSharedPreferences(context, "rxc", Context.MODE_PRIVATE);
	}

	/** Generates storage key from parameters */
	private static String buildKey(final String keyPart1,
			final String keyPart2, final String keyPart3) {
		final StringBuilder sb = new StringBuilder();
		sb.append(keyPart1);
		sb.append(keyPart2);
		sb.append(keyPart3);
		return sb.toString();
	}

	private static String ssoTypeToCode(final SsoType ssoType) {
		String ssoCode = null;
		switch (ssoType) {
		case ACCOUNT_MANAGER:
			ssoCode = VALUE_SSO_ACCOUNTMANAGER;
			break;
		case INAPP_WEBVIEW:
			ssoCode = VALUE_SSO_INAPP;
			break;
		case WEB_BROWSER:
			ssoCode = VALUE_SSO_WEBBROWSER;
			break;
		case SSO_SERVICE:
			ssoCode = VALUE_SSO_SERVICE;
			break;
		}
		return ssoCode;
	}

	/**
	 * Unknown or missing codes map to null.
	 */
	private static SsoType ssoTypeFromCode(final String ssoCode) {
		SsoType ssoType = null;
		if (VALUE_SSO_ACCOUNTMANAGER.equals(ssoCode)) {
			ssoType = SsoType.ACCOUNT_MANAGER;
		} else if (VALUE_SSO_WEBBROWSER.equals(ssoCode)) {
			ssoType = SsoType.WEB_BROWSER;
		} else if (VALUE_SSO_INAPP.equals(ssoCode)) {
			ssoType = SsoType.INAPP_WEBVIEW;
		} else if (VALUE_SSO_SERVICE.equals(ssoCode)) {
			ssoType = SsoType.SSO_SERVICE;
		}
		return ssoType;
	}

}
