package com.draratro.snei.np.android.sso.client.internal.secure;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * <p>
 * Encrypts and decrypts strings with AES/CBC. When encrypting, this class returns a token in the form of
 * </p>
 * 
 * <code>
 * Base64(Salt + Iv + Data)
 * </code>
 * 
 * <p>
 * where the key is derived with PBE from the Android ID, the app UID, and the package name of this APK. The lengths of
 * Salt and Iv are 20 and 16 bytes respectively.
 * </p>
 * 
 * <p>
 * When decrypting, this class treats string objects as if they were constructed through this class.
 * </p>
 */
class AesTokenCodec extends SecureCodec {


	/**
	 * A cached cipher keeps the salt and IV it was built with. Salt and IV passed later are not
	 * used until clearCiphers resets it; SessionStore clears after each call.
	 */
	private Cipher decryptCipher = null, encryptCipher = null;


	private final Context context;


	public AesTokenCodec(Context context) {

		this.context = context;
	}


	// -----------------------------------------------------------------------
	// Private methods
	// -----------------------------------------------------------------------


	private byte[] randomSalt() {

		// Twenty bytes; decrypt reads the salt back at this fixed length.
		byte[] salt = new byte[20];
		final SecureRandom rand = new SecureRandom();
		rand.nextBytes(salt);
		return salt;
	}


	private byte[] randomIv() {

		// Sixteen bytes, the AES block size required for a CBC IV.
		byte[] iv = new byte[16];
		final SecureRandom rand = new SecureRandom();
		rand.nextBytes(iv);
		return iv;
	}


	/**
	 * Returns a cached {@link Cipher} for the mode, creating it if needed. This method returns null if Android ID is
	 * missing.
	 */
	private Cipher getCipher(int opMode, byte[] salt, byte[] iv) {

		if (Cipher.DECRYPT_MODE == opMode) {

			// createCipher takes the IV before the salt.
			if (null == decryptCipher) decryptCipher = createCipher(iv, salt,
					Cipher.DECRYPT_MODE);

			return decryptCipher;
		}

		if (null == encryptCipher) encryptCipher = createCipher(iv, salt, Cipher.ENCRYPT_MODE);

		return encryptCipher;
	}


	/**
	 * Creates a {@link Cipher}. This method returns null if Android ID is missing or the cipher cannot be set up.
	 */
	private Cipher createCipher(byte[] iv, byte[] salt, int opMode) {

		Cipher cipher = null;

		try {

			final String android_id = getAndroidId();

			// Without an Android ID no cipher is built, and encrypt and decrypt return null.
			if (!TextUtils.isEmpty(android_id)) {

				final String packageName = getContext().getPackageName();
				final String app_uid = String.valueOf(getAppUid());

				final SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWITHSHAAND256BITAES-CBC-BC");
				// The password is Android ID, UID and package name joined, e.g. "abc" + "10057" +
				// "com.example" gives "abc10057com.example". Changing any part or the order makes
				// earlier tokens unreadable.
				final char[] cipherPwd = ((android_id + app_uid) + packageName).toCharArray();
				// Uses 16 iterations and derives a 256-bit key.
				final PBEKeySpec keyspec = new PBEKeySpec(cipherPwd, salt, 16, 256);
				// Wipes the local password copy; PBEKeySpec keeps its own copy.
				Arrays.fill(cipherPwd, '\0');
				final SecretKey key = factory.generateSecret(keyspec);
				final SecretKeySpec skeySpec = new SecretKeySpec((key.getEncoded()), "AES");
				final Cipher instance = Cipher.getInstance("AES/CBC/PKCS5Padding");
				instance.init(opMode, skeySpec, new IvParameterSpec(iv));
				cipher = instance;
			}
		} catch (final NoSuchAlgorithmException e) {
			// IGNORE
		} catch (final NoSuchPaddingException e) {
			// IGNORE
		} catch (final InvalidAlgorithmParameterException e) {
			// IGNORE
		} catch (final InvalidKeyException e) {
			// IGNORE
		} catch (InvalidKeySpecException e) {
			// IGNORE
		}

		// Null when any setup step throws.
		return cipher;
	}


	// -----------------------------------------------------------------------
	// SecureCodec methods
	// -----------------------------------------------------------------------


	@Override
	public int getCodecType() {

		// AES codec type
		return 1;
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.draratro.snei.np.android.sso.client.internal.secure.SecureCodec#clearCiphers()
	 */
	@Override
	public void clearCiphers() {

		decryptCipher = null;
		encryptCipher = null;

		return;
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.draratro.snei.np.android.sso.client.internal.secure.SecureCodec#encrypt(java.lang.String)
	 */
	@Override
	public String encrypt(String plain) {

		if (TextUtils.isEmpty(plain)) return null;

		final byte[] saltBytes = randomSalt();
		final byte[] ivBytes = randomIv();

		try {

			final byte[] cleartext = plain.getBytes("UTF-8");

			Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, saltBytes, ivBytes);

			if (null != cipher) {

				final byte[] ciphertext = cipher.doFinal(cleartext);

				// Example: a 5-byte plaintext pads to 16 bytes of ciphertext. That gives a 20 + 16
				// + 16 = 52-byte token, which encodes to 72 Base64 characters.
				final byte[] token = new byte[saltBytes.length + ivBytes.length + ciphertext.length];

				System.arraycopy(saltBytes, 0, token, 0, saltBytes.length);
				System.arraycopy(ivBytes, 0, token, saltBytes.length, ivBytes.length);
				System.arraycopy(ciphertext, 0, token, saltBytes.length + ivBytes.length, ciphertext.length);

				// NO_WRAP keeps the token on one line; decrypt uses the same flag.
				return Base64.encodeToString(token, Base64.NO_WRAP);
			}
		} catch (UnsupportedEncodingException e) {
			// IGNORE
		} catch (BadPaddingException e) {
			// IGNORE
		} catch (IllegalBlockSizeException e) {
			// IGNORE
		} catch (Throwable t) {
			// CATCH EVERYTHING TO AVOID UNCAUGHT EXCEPTION HANDLER CALL
		}

		return null;
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.draratro.snei.np.android.sso.client.internal.secure.SecureCodec#decrypt(java.lang.String)
	 */
	@Override
	public String decrypt(String token) {

		if (TextUtils.isEmpty(token)) return null;

		final byte[] tokenBlob;
		try {
			tokenBlob = Base64.decode(token, Base64.NO_WRAP);
		} catch (IllegalArgumentException e) {
			// Not Base64, e.g. a damaged store: null, as for any other unreadable token.
			return null;
		}
		final byte[] saltBytes = new byte[20];
		final byte[] ivBytes = new byte[16];
		final int ciphertextLength = tokenBlob.length - (saltBytes.length + ivBytes.length);

		// Anything not longer than salt plus IV, 36 bytes, has no ciphertext and returns null.
		if (0 >= ciphertextLength) return null;

		final byte[] ciphertext = new byte[ciphertextLength];

		System.arraycopy(tokenBlob, 0, saltBytes, 0, saltBytes.length);
		System.arraycopy(tokenBlob, saltBytes.length, ivBytes, 0, ivBytes.length);
		System.arraycopy(tokenBlob, saltBytes.length + ivBytes.length, ciphertext, 0,
				ciphertext.length);

		if ((20 != saltBytes.length) || (16 != ivBytes.length)) return null;

		try {

			Cipher cipher = getCipher(Cipher.DECRYPT_MODE, saltBytes, ivBytes);

			if (null != cipher) {

				// A wrong key or altered data usually fails padding here, and the method returns
				// null.
				final byte[] cleartext = cipher.doFinal(ciphertext);
				return new String(cleartext, "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			// IGNORE
		} catch (BadPaddingException e) {
			// IGNORE
		} catch (IllegalBlockSizeException e) {
			// IGNORE
		} catch (Throwable t) {
			// CATCH EVERYTHING TO AVOID UNCAUGHT EXCEPTION HANDLER CALL
		}

		return null;
	}


	// -----------------------------------------------------------------------
	// Private accessors
	// -----------------------------------------------------------------------


	private Context getContext() {

		return context;
	}


	private int getAppUid() {

		return getContext().getApplicationInfo().uid;
	}


	private String getAndroidId() {

		// Can be null or empty; createCipher then builds no cipher.
		return Settings.Secure.getString(getContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}


}
