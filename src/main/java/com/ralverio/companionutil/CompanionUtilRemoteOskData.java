package com.ralverio.companionutil;

import java.io.Serializable;

/**
 * リモートOSKの結果（getResult で返される）
 */
public class CompanionUtilRemoteOskData implements Serializable {
	private static final long serialVersionUID = 1L;

	private int mError = 0;
	private int mDetailError = CompanionUtilResult.ERROR_DETAIL_NONE;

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
}
