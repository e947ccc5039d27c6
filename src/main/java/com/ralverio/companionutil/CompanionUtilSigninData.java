/*
 * Serializable sign-in result with a result code, a detail error and a separate PSN error code.
 * Setters are package-private, so only this package fills it in.
 */
package com.ralverio.companionutil;

import java.io.Serializable;

/**
 * サインインの結果（getResult で返される）
 */
public class CompanionUtilSigninData implements Serializable {
	private static final long serialVersionUID = 1L;

	private int mError = 0;
	private int mDetailError = CompanionUtilResult.ERROR_DETAIL_NONE;
	private int mPsnError = 0;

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
