/*
 * Serializable result of the remote keyboard screen, holding a result code, a detail error and the
 * final text. The setters are package-private, so code outside the package can only read it.
 */
package com.ralverio.companionutil;

import java.io.Serializable;

/**
 * リモートOSKの結果（getResult で返される）
 */
public class CompanionUtilRemoteOskData implements Serializable {
	private static final long serialVersionUID = 1L;

	private int mError = 0;
	private int mDetailError = CompanionUtilResult.ERROR_DETAIL_NONE;
	private String mString = "";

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

	/** The keyboard's text when the screen closed. */
	public String getString() {
		return mString;
	}

	void setString(String string) {
		mString = string;
	}
}
