package com.draratro.snei.np.android.sso.client.internal.secure;

/**
 * Encrypts the values the session store keeps.
 */
public abstract class SecureCodec {

	public abstract int getCodecType();

	public abstract void clearCiphers();

	public abstract String encrypt(String plain);

	public abstract String decrypt(String token);
}
