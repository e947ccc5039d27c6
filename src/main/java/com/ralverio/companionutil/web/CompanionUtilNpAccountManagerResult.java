/*
 * Reads the result bundle of an AccountManagerFuture into fields and classifies the outcome. parse
 * must run once before any getter or predicate; until then every field keeps its initial value.
 * Error fields are always read, but token fields are read only when the bundle's boolean result is
 * true. isCanceled merges a cancelled future with three separate cancel codes, and isFailed means
 * neither success nor cancel. The remaining predicates narrow a failure by HTTP status, error code
 * or reason code.
 */
package com.ralverio.companionutil.web;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Bundle;

import com.ralverio.companionutil.CompanionUtilLogUtil;

import java.io.IOException;
import java.util.Date;

public class CompanionUtilNpAccountManagerResult {
	private static final String TAG = "CompanionUtilNpAccountManagerResult";

	/**
	 * These are three independent cancel signals; isCanceled counts a match on any one of them as
	 * a cancel.
	 */
	private static final int REASON_CODE_USER_CANCELED = -2146500607;

	private static final int ERROR_CODE_CANCELED
		= AccountManager.ERROR_CODE_CANCELED;

	private static final int VERSA_ERROR_CODE_CANCELED = 4170;

	// from AccountManager
	private static final String KEY_BOOLEAN_RESULT = AccountManager.KEY_BOOLEAN_RESULT;
	private static final String KEY_INTENT = AccountManager.KEY_INTENT;
	private static final String KEY_ERROR_CODE = AccountManager.KEY_ERROR_CODE;
	private static final String KEY_ERROR_MESSAGE = AccountManager.KEY_ERROR_MESSAGE;

	private static final String KEY_REASON_CODE = "9qz";
	private static final String KEY_VERSA_ERROR_HTTP_STATUS_CODE = "ndb";
	private static final String KEY_VERSA_ERROR_CODE = "Lqz";
	private static final String KEY_VERSA_ERROR = "RhP";
	private static final String KEY_VERSA_ERROR_DESCRIPTION = "pob";

	private static final String KEY_ID_TOKEN = "V4e";
	private static final String KEY_EXPIRATION_DATE = "SRQ";
	private static final String KEY_ACCOUNT_DIGEST = "pl1";

	// from AccountManager
	private static final String KEY_AUTHTOKEN = AccountManager.KEY_AUTHTOKEN;
	private static final String KEY_AUTH_ACCOUNT = AccountManager.KEY_ACCOUNT_NAME;
	private static final String KEY_AUTH_ACCOUNT_TYPE = AccountManager.KEY_ACCOUNT_TYPE;

	private int mErrorCode = 0;
	private String mErrorMessage = "";

	private boolean mBooleanResult = false;
	private boolean mHasIntent = false;

	private int mReasonCode = 0;

	private int mVersaErrorHttpStatusCode = 0;
	/**
	 * Starts at 0 here, but parse sets -1 when the key is absent.
	 */
	private int mVersaErrorCode = 0;
	private String mVersaError = "";
	private String mVersaErrorDescription = "";

	private boolean mIsCanceled = false;

	private String mAccessToken = ""; // access_token
	private String mIdToken = null; // id_token
	private String mExpirationDate = ""; // expires in
	private String mDigest = ""; // pl1
	private String mAuthToken = null;
	private String mAuthAccount = null;
	private String mAuthAccountType = null;


	public CompanionUtilNpAccountManagerResult () {
	}


	/**
	 * A null future or a null result bundle throws IOException. A cancelled future, or an
	 * OperationCanceledException from getResult, only sets the cancel flag and returns, leaving
	 * every other field at its initial value. AuthenticatorException and IOException from
	 * getResult propagate to the caller.
	 */
	public void parse(AccountManagerFuture<Bundle> future) throws AuthenticatorException, IOException  {
		if (future == null) {
			throw new IOException("future is null");
		}
		if (future.isCancelled()) {
			mIsCanceled = true;
			return;
		}

		Bundle bundle = null;
		try {
			bundle = future.getResult();
		} catch (OperationCanceledException e) {
			mIsCanceled = true;
			return;
		}
		if (bundle == null) {
			throw new IOException("bundle is null");
		}

		CompanionUtilLogUtil.d(TAG, "input: " + bundle.keySet());


		// Only the key's presence is recorded, not the intent itself.
		if (bundle.containsKey(KEY_INTENT)) {
			mHasIntent = true;
		}

		mBooleanResult = bundle.getBoolean(KEY_BOOLEAN_RESULT, false);

		mErrorCode = bundle.getInt(KEY_ERROR_CODE, 0);
		mErrorMessage = bundle.getString(KEY_ERROR_MESSAGE, "");

		mReasonCode = bundle.getInt(KEY_REASON_CODE, 0);

		mVersaErrorHttpStatusCode = bundle.getInt(KEY_VERSA_ERROR_HTTP_STATUS_CODE, 0);
		// Defaults to -1 rather than 0, so an absent code never matches any code checked by
		// isCanceled or isUnResolvableFailed.
		mVersaErrorCode = bundle.getInt(KEY_VERSA_ERROR_CODE, -1);
		mVersaError = bundle.getString(KEY_VERSA_ERROR, "");
		mVersaErrorDescription = bundle.getString(KEY_VERSA_ERROR_DESCRIPTION, "");

		if (mBooleanResult) {
			// Read without a default, so an absent key leaves the access token null; mAuthToken
			// reads the same key.
			mAccessToken = bundle.getString(KEY_AUTHTOKEN);
			mIdToken = bundle.getString(KEY_ID_TOKEN, null);
			// An absent expiration reads as 0, which getExpiresIn treats as already expired.
			mExpirationDate = getExpiresIn(bundle.getLong(KEY_EXPIRATION_DATE));
			mDigest = bundle.getString(KEY_ACCOUNT_DIGEST, "");
			mAuthToken = bundle.getString(KEY_AUTHTOKEN, null);
			mAuthAccount = bundle.getString(KEY_AUTH_ACCOUNT, null);
			mAuthAccountType = bundle.getString(KEY_AUTH_ACCOUNT_TYPE, null);
		}

		CompanionUtilLogUtil.d(TAG, "output:" + this.toString());
	}


	public int getErrorCode() {
		return mErrorCode;
	}
	public String getErrorMessage() {
		return mErrorMessage;
	}
	public boolean getBooleanResult() {
		return mBooleanResult;
	}
	public boolean getHasIntent() {
		return mHasIntent;
	}
	public int getReasonCode() {
		return mReasonCode;
	}
	public int getVersaErrorCode() {
		return mVersaErrorCode;
	}
	public int getVersaErrorHttpStatusCode() {
		return mVersaErrorHttpStatusCode;
	}
	public String getVersaError() {
		return mVersaError;
	}
	public String getVersaErrorDescription() {
		return mVersaErrorDescription;
	}

	/**
	 * A cancel is never a failure even when mBooleanResult is false, so callers can tell the two
	 * cases apart.
	 */
	public boolean isFailed() {
		return !mBooleanResult && !isCanceled();
	}

	public boolean isCanceled() {
		boolean ret = mIsCanceled;
		ret = ret || (mReasonCode == REASON_CODE_USER_CANCELED);
		ret = ret || (mErrorCode == ERROR_CODE_CANCELED);
		ret = ret || (mVersaErrorCode == VERSA_ERROR_CODE_CANCELED);
		return ret;
	}

	/**
	 * Not gated on isFailed; it depends only on HTTP 400 with no AccountManager error code.
	 */
	public boolean isServiceGone() {
		return (mVersaErrorHttpStatusCode == 400 && mErrorCode == 0);
	}

	public boolean isMaintenance() {
		return (mVersaErrorHttpStatusCode == 503);
	}

	/**
	 * True only for a failure with HTTP 400 and one of the listed codes, or HTTP 401 with 4167. A
	 * cancelled result is never unresolvable because isFailed excludes it.
	 */
	public boolean isUnResolvableFailed() {
		boolean ret = false;
		if (isFailed()) {
			if (mVersaErrorHttpStatusCode == 400) {
				switch (mVersaErrorCode) {
					case 20:
					case 100:
					case 103:
					case 4159:
					case 4162:
					case 4165:
					case 4176:
					case 27:
					case 28:
					case 29:
						ret = true;
						break;
				}
			} else if (mVersaErrorHttpStatusCode == 401) {
				if (mVersaErrorCode == 4167) {
					ret = true;
				}
			}
		}
		return ret;
	}

	/**
	 * Requires a failure plus one specific reason code; a cancelled result returns false.
	 */
	public boolean isLowPowerConsumption() {
		boolean ret = isFailed();
		ret = ret && (mReasonCode == -2146369535);
		return ret;
	}


	public String getAccessToken()	{
		return mAccessToken;
	}

	public String getIdToken() {
		return mIdToken;
	}

	public String getAuthToken() {
		return mAuthToken;
	}

	public String getExpirationDate() {
		return mExpirationDate;
	}

	public String getDigest() {
		return mDigest;
	}

	/**
	 * Turns an absolute expiry in epoch milliseconds into whole seconds remaining. Example: an
	 * expiry 3,600,999 ms ahead gives 3600, because integer division drops the remainder. An
	 * expiry in the past, including an absent one read as 0, takes the branch below.
	 */
	private String getExpiresIn(long expire) {
		long date = new Date().getTime();
		long remain = expire - date;
		long expires_in = 0;
		if (remain < 0) {
			// already expired: fall back to a default lifetime
			expires_in = 3599;
		} else {
			expires_in = remain / 1000L;
		}
		return Long.toString(expires_in);
	}

	// hides token values so they do not end up in logs
	private static String mask(String value) {
		// Null and empty values pass through unmasked, so logs still show an absent token apart
		// from a present one.
		return (value == null || value.isEmpty()) ? value : "***";
	}

	@Override
	public String toString() {
    	StringBuffer sb = new StringBuffer();

    	sb.append("mErrorCode[" + mErrorCode + "],");
    	sb.append("mErrorMessage[" + mErrorMessage + "],");
    	sb.append("mBooleanResult[" + mBooleanResult + "],");
    	sb.append("mHasIntent[" + mHasIntent + "],");
    	sb.append("mReasonCode[" + mReasonCode + "],");
    	sb.append("mVersaErrorHttpStatusCode[" + mVersaErrorHttpStatusCode + "],");
    	sb.append("mVersaErrorCode[" + mVersaErrorCode + "],");
    	sb.append("mVersaError[" + mVersaError + "],");
    	sb.append("mVersaErrorDescription[" + mVersaErrorDescription + "]");
    	sb.append("mIsCanceled[" + mIsCanceled + "]");
    	sb.append("mAccessToken[" + mask(mAccessToken) + "]");
    	sb.append("mIdToken[" + mask(mIdToken) + "]");
    	sb.append("mAuthToken[" + mask(mAuthToken) + "]");
    	sb.append("mAuthAccount[" + mAuthAccount + "]");
    	sb.append("mAuthAccountType[" + mAuthAccountType + "]");
		sb.append("mExpirationDate[" + mExpirationDate + "]");
		sb.append("mDigest[" + mDigest + "]");

    	return sb.toString();
   	}

}
