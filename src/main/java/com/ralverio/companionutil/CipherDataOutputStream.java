/*
 * Writes byte arrays to a wrapped output stream either as they are or, after init and
 * setEncryptMode(true), zero-padded to whole 16-byte blocks and encrypted with AES in CBC mode
 * without padding. Only update is called, so chaining carries from one write to the next and the
 * reader must decrypt the blocks in the same order. The static helpers cut a string to a byte
 * limit in a given charset, keeping whole characters, which fixed-size packet fields use.
 */
package com.ralverio.companionutil;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.UnsupportedCharsetException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherDataOutputStream {
	private OutputStream out;
	private boolean encryptMode;
	private Cipher cipher;
	@SuppressWarnings("unused")
	private SecretKeySpec key;
	@SuppressWarnings("unused")
	private IvParameterSpec iv;

	private static int aesKeyLength = 16;
	private static int BLOCK_SIZE = 16;
	private CipherDataOutputStream() {
	}

	CipherDataOutputStream(OutputStream out) {
		this.encryptMode = false;
		this.out = out;
	}

	/**
	 * Returns the bytes written: bin.length in plain mode, or that length rounded up to a multiple
	 * of 16 when encrypting, so 20 bytes become 32.
	 */
	final int writeEncrypted(byte[] bin) throws IOException, CompanionUtilCipherProcException  {
		int ret = 0;

		if (encryptMode) {
			// copyOf pads with zero bytes, and shifting left by 4 multiplies by 16; an empty array
			// still becomes one 16-byte zero block, because -1 / 16 is 0 in Java.
			byte[] padded = Arrays.copyOf(bin, (((bin.length - 1) / BLOCK_SIZE) + 1) << 4);
			byte[] encrypted = cipher.update(padded);
			out.write(encrypted);
			ret = (((bin.length - 1) / BLOCK_SIZE) + 1) << 4;
		} else {
			out.write(bin);
			ret = bin.length;
		}

		return ret;
	}

	final void setEncryptMode(boolean mode) {
		CipherDataInputStream.logVerbose("CipherDataOutputStream : setEncryptMode[" + mode + "]");
		encryptMode = mode;
	}
	
	/**
	 * Same checks as the input side, but the cipher is set to encrypt and the key and IV objects
	 * are kept in fields.
	 */
	final void init(byte[] iv, byte[] key) throws CompanionUtilCipherProcException {
		if (key.length != aesKeyLength) {
			throw new CompanionUtilCipherProcException(
					"illegal Key length");
		}
		this.key = new SecretKeySpec(key, "AES");

		if (iv.length != BLOCK_SIZE) {
			throw new CompanionUtilCipherProcException(
					"illegal iv length");
		}
		this.iv = new IvParameterSpec(iv);

		try {
			cipher = Cipher.getInstance("AES/CBC/NoPadding");
		} catch (NoSuchAlgorithmException nsae) {
			throw new CompanionUtilCipherProcException(
					"NoSuchAlgorithmException");
		} catch (NoSuchPaddingException nspe) {
			throw new CompanionUtilCipherProcException(
					"NoSuchPaddingException");
		}

		try {
			cipher.init(Cipher.ENCRYPT_MODE, this.key, this.iv);
		} catch (InvalidKeyException ike) {
			throw new CompanionUtilCipherProcException(
					"InvalidKeyException");
		} catch (InvalidAlgorithmParameterException iape) {
			throw new CompanionUtilCipherProcException(
					"InvalidAlgorithmParameterException");
		}

	}

    /**
     * Returns src unchanged when even the worst-case encoded size fits in limit. Otherwise it
     * keeps at most limit characters and returns them if they surely fit. Failing that, it encodes
     * them into a buffer of limit bytes. For 100 ASCII characters with UTF-8 and limit 31, it
     * keeps 31 characters; 3 * 31 = 93 exceeds 31, so it encodes, and all 31 bytes fit.
     */
    protected static String truncateToByteLimit(final String src, final int limit, String charsetName) throws UnsupportedCharsetException, CharacterCodingException {
        if(limit >= Charset.forName(charsetName).newEncoder().maxBytesPerChar() * src.length())
            return src;
        CharBuffer charBuffer = CharBuffer.wrap(new char[Math.min(src.length(), limit)]);
        src.getChars(0, Math.min(src.length(), charBuffer.length()), charBuffer.array(), 0);
        CharsetEncoder enc = Charset.forName(charsetName).newEncoder();
        if(limit >= enc.maxBytesPerChar() * charBuffer.limit())
            return charBuffer.toString();
        ByteBuffer byteBuffer = ByteBuffer.allocate(limit);
        enc.reset();
        // Encoding stops at the last character that fits whole, leaving the char buffer's position
        // there; flip turns that position into the limit of the kept prefix.
        CoderResult cr = (charBuffer.hasRemaining()) ? enc.encode(charBuffer, byteBuffer, true) : CoderResult.UNDERFLOW;
        if (cr.isUnderflow()) {
            enc.flush(byteBuffer);
        }
        charBuffer.flip();
        return charBuffer.toString();
    }

    /**
     * Does the same cut on a buffer and encoder the caller passes in, changing that buffer so it
     * holds only the prefix that fits in limit bytes, and returns it.
     */
    private static CharBuffer truncateBuffer(CharsetEncoder enc, final CharBuffer charBuffer, final int limit) throws CharacterCodingException {
        if(limit >= enc.maxBytesPerChar() * charBuffer.limit())
            return charBuffer;
        ByteBuffer byteBuffer = ByteBuffer.allocate(limit);
        enc.reset();
        CoderResult cr = (charBuffer.hasRemaining()) ? enc.encode(charBuffer, byteBuffer, true) : CoderResult.UNDERFLOW;
        if (cr.isUnderflow()) {
            enc.flush(byteBuffer);
        }
        charBuffer.flip();
        return charBuffer;
    }
}
