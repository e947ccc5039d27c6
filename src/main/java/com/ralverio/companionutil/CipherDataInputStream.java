/*
 * Reads length-prefixed frames from a wrapped input stream, either plain or decrypted with AES in
 * CBC mode without padding. Each frame starts with a 4-byte little-endian total length. In plain
 * mode the rest of the frame follows that header. In encrypted mode the first 16-byte block must
 * be decrypted before the length can be read, and whole blocks follow it. Since only update is
 * called, CBC chaining carries across frames, so init must run before the first encrypted read.
 * The static log helpers forward to a shared debug manager and are used by other classes too.
 */
package com.ralverio.companionutil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherDataInputStream {
	private boolean encryptMode;
	private Cipher cipher;
	private InputStream in;

	private static int headerLength = 4;
	private static int aesKeyLength = 16;
	private static int BLOCK_SIZE = 16;

	/**
	 * A new stream starts in plain mode, so frames are read unencrypted until setEncryptMode(true)
	 * is called.
	 */
	CipherDataInputStream(InputStream in) {
		this.encryptMode = false;
		this.in = in;
	}

	public CipherDataInputStream() {
	}

	final void setEncryptMode(boolean mode) {
		logVerbose("CipherDataInputStream : setEncryptMode[" + mode + "]");
		encryptMode = mode;
	}

	/**
	 * Both lengths are checked before the cipher is built, so the 16-byte key gives AES-128 and
	 * the 16-byte IV seeds the CBC chain; any library failure is rethrown as the package's own
	 * exception.
	 */
	final void init(byte[] iv, byte[] key) throws CompanionUtilCipherProcException {
		SecretKeySpec sKeySpec;
		if (key.length != aesKeyLength) {
			throw new CompanionUtilCipherProcException(
					"illegal Key length");
		}
		sKeySpec = new SecretKeySpec(key, "AES");

		if (iv.length != BLOCK_SIZE) {
			throw new CompanionUtilCipherProcException(
					"illegal iv length");
		}

		IvParameterSpec initializationVector = new IvParameterSpec(iv);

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
			cipher.init(Cipher.DECRYPT_MODE, sKeySpec, initializationVector);
		} catch (InvalidKeyException ike) {
			throw new CompanionUtilCipherProcException(
					"InvalidKeyException");
		} catch (InvalidAlgorithmParameterException iape) {
			throw new CompanionUtilCipherProcException(
					"InvalidAlgorithmParameterException");
		}

	}

	/**
	 * Fills frame with one whole frame and returns its total length; frame must be big enough for
	 * the largest frame expected, and in encrypted mode for that length rounded up to 16.
	 */
	final int read(byte[] frame) throws CompanionUtilCipherProcException, IOException {
		int ret = 0;

		logVerbose("CipherDataInputStream : read");
		// The first 4 bytes are read the same way in both modes; when encrypted they are still
		// ciphertext here.
		readFully(frame, headerLength, 0);

		ret = 0;

		if (encryptMode) { // Encrypt
			byte[] block = new byte[BLOCK_SIZE];

			System.arraycopy(frame, 0, block, 0, headerLength);
			// Completes the first ciphertext block by reading its other 12 bytes after the 4
			// already copied.
			readFully(block, BLOCK_SIZE - headerLength, headerLength);

			byte[] firstBlock = Arrays.copyOf(block, BLOCK_SIZE);
			byte[] out = cipher.update(firstBlock);

            logDebug("");
            dumpBytes(out, "decodedByte");

			System.arraycopy(out, 0, frame, 0, BLOCK_SIZE);

			int packetLength;
			ByteBuffer byteBuff= ByteBuffer.wrap(frame, 0, headerLength);
			byteBuff.order(ByteOrder.LITTLE_ENDIAN);
			packetLength = byteBuff.getInt(0);
            logDebug("packetLength=" + packetLength);
			// Rejects lengths below the header, above the buffer, or whose block-rounded size
			// overruns it: length 40 rounds to 48, so a 44-byte frame fails.
			if (packetLength < headerLength || packetLength > frame.length
					|| BLOCK_SIZE * ((packetLength - 1) / BLOCK_SIZE + 1) > frame.length) {
				throw new IOException("illegal packet length");
			}
			// Reads (packetLength - 1) / 16 more blocks, e.g. 2 for length 40, and stores block i
			// at offset 16 * (i + 1).
			for (int i = 0; i < (packetLength - 1) / BLOCK_SIZE; i++) {
				readFully(block, BLOCK_SIZE, 0);

				byte[] nextBlock = Arrays.copyOf(block, BLOCK_SIZE);

				out = cipher.update(nextBlock);

				System.arraycopy(out, 0, frame, BLOCK_SIZE * (i + 1), BLOCK_SIZE);
			}

			// Bytes decrypted past packetLength, up to the next multiple of 16, stay in frame but
			// are not counted.
			ret = packetLength;
		} else {
			int packetLength;
			ByteBuffer byteBuff = ByteBuffer.wrap(frame, 0, headerLength);
			byteBuff.order(ByteOrder.LITTLE_ENDIAN);
			packetLength = byteBuff.getInt(0);
            logDebug("packetLength=" + packetLength);
			if (packetLength < headerLength || packetLength > frame.length) {
				throw new IOException("illegal packet length");
			}
			// Reads the body after the header; a length of exactly 4 reads nothing more.
			readFully(frame, packetLength - headerLength, headerLength);
			ret = packetLength;
		}

		return ret;
	}

	/**
	 * Blocks until exactly length bytes are stored from frame[offset], asking the stream each time
	 * only for the bytes still missing; end of stream first throws IOException.
	 */
	private void readFully(byte[] frame, int length, int offset) throws IOException {
		int nRead = 0;
		int sumRead = 0;
		int leftSize = length;

		while (leftSize > 0) {
            logDebug("LeftSize=" + leftSize);
			byte[] chunk = new byte[leftSize];
			nRead = in.read(chunk);
			if (nRead < 0) {
				throw new IOException("read < 0");
			}
			System.arraycopy(chunk, 0, frame, sumRead + offset, nRead);
			sumRead = sumRead + nRead;
			leftSize = length - sumRead;
		}
	}

    /**
     * Levels 6 down to 2 run from error to verbose and are passed to the shared debug manager.
     */
    public static void logError(final String msg){
        CompanionUtilDebugManager.getInstance().log(6, msg);
    }

    public static void logWarn(final String msg){
        CompanionUtilDebugManager.getInstance().log(5, msg);
    }

    public static void logInfo(final String msg){
        CompanionUtilDebugManager.getInstance().log(4, msg);
    }

    public static void logDebug(final String msg){
        CompanionUtilDebugManager.getInstance().log(3, msg);
    }

    public static void logVerbose(final String msg){
        CompanionUtilDebugManager.getInstance().log(2, msg);
    }

    public static void setLogLevel(int myLogLevel){
        CompanionUtilDebugManager.getInstance().setLevel(myLogLevel);
    }

    /**
     * When level 2 is loggable, prints each byte as two hex digits to standard output and logs an
     * empty verbose line after every 8 bytes.
     */
    private static void dumpBytes(byte[] b, String comment) {
        if (( CompanionUtilDebugManager.getInstance().isLoggable(2))) {
            logVerbose("--------------START--------------");
            for (int i = 0; i < b.length; i++) {
                System.out.print(String.format(Locale.ENGLISH, "%02x ", b[i]));
                if (i % 8 == 7) {
                    logVerbose("");
                }
            }
            logVerbose("");
            logVerbose("--------------" + comment + "--------------");
        }
    }

}
