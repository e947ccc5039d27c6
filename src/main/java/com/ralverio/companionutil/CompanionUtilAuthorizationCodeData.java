/*
 * Serializable holder for the outcome of an authorization-code request: the code plus three error
 * values, readable publicly but settable only from within the package.
 */
package com.ralverio.companionutil;

import java.io.Serializable;

/**
 * 認証（認可コード取得）の結果（getResult で返される）
 */
public class CompanionUtilAuthorizationCodeData implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Stays null, with the error values at 0 and ERROR_DETAIL_NONE, until the package code sets
	 * them.
	 */
	private String mAuthCode = null;
	private int mError = 0;
	private int mDetailError = CompanionUtilResult.ERROR_DETAIL_NONE;
	private int mPsnError = 0;

	public String getAuthCode() {
		return mAuthCode;
	}

	void setAuthCode(String authCode) {
		mAuthCode = authCode;
	}

	public int getError() {
		return mError;
	}

	void setError(int error) {
		mError = error;
	}

	public int getDetailError() {
		return mDetailError;
	}

	void setDetailError(int detailError) {
		mDetailError = detailError;
	}

	public int getPsnError() {
		return mPsnError;
	}

	void setPsnError(int psnError) {
		mPsnError = psnError;
	}
}
