package com.draratro.snei.np.android.sso.client.internal.secure;

import android.content.Context;

/**
 * Codec by type: 1 is AES; any other type has none.
 */
public final class SecureCodecFactory {

	private SecureCodecFactory() {}

	public static SecureCodec getCodec(Context context, int type) {
		return type == 1 ? new AesTokenCodec(context) : null;
	}
}
