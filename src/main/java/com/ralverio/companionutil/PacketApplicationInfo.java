/*
 * Builds a fixed 168-byte little-endian packet: the total size as a 4-byte int, the constant 38 as
 * a 4-byte int, a zero-filled 128-byte field holding the package name in UTF-8, and a 32-byte
 * field holding the app version. Text too long for its field is cut on a character boundary to one
 * byte less than the field. If that cut fails, the raw bytes are cut instead. A failed UTF-8
 * lookup ends construction with the package's create exception.
 */
package com.ralverio.companionutil;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.UnsupportedCharsetException;

public class PacketApplicationInfo extends CompanionUtilPacket {
	private final static String TAG = "j";
	/**
	 * Packet Structure size
	 */
	private static int SIZE_PACKET = 168;

	private static int packageNameSize = 128;
	private static int appVersionSize = 32;

	/**
	 * Header 8 + name 128 + version 32 = 168, the total allocated above.
	 */
	private static int headerSize = 8;

	/**
	 * The version field starts at 8 + 128 = 136.
	 */
	private static int appVersionOffset = headerSize + packageNameSize;

	PacketApplicationInfo(String packageName, String appVersion) throws CompanionUtilPacketCreateException {
		byteBuffer = ByteBuffer.allocate(SIZE_PACKET);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.putInt(SIZE_PACKET);
		byteBuffer.putInt(38);
		byte[] bin = new byte[packageNameSize];
		try {
			final byte[] temp = packageName.getBytes("UTF-8");
			// Only names over 128 bytes are cut, to at most 127; a name of exactly 128 bytes is
			// copied whole and fills the field with no zero byte after it.
			if (temp.length > packageNameSize) {
				try {
					final byte[] truncated = CipherDataOutputStream.truncateToByteLimit(packageName, packageNameSize - 1, "UTF-8").getBytes("UTF-8");
					System.arraycopy(truncated, 0, bin, 0, truncated.length);
				} catch (UnsupportedCharsetException e) {
					CipherDataInputStream.logError(TAG + "(packageName) " + e.getClass());
					// The fallback copies the first 127 raw bytes, which may end partway through a
					// multi-byte character.
					System.arraycopy(temp, 0, bin, 0, packageNameSize - 1);
				} catch (CharacterCodingException e) {
					CipherDataInputStream.logError(TAG + "(packageName) " + e.getClass());
					System.arraycopy(temp, 0, bin, 0, packageNameSize - 1);
				}
			} else {
				System.arraycopy(temp, 0, bin, 0, temp.length);
			}
		} catch (UnsupportedEncodingException e) {
			throw new CompanionUtilPacketCreateException(
				"companionName is " + "UnsupportedEncoding");
		}
		byteBuffer.put(bin);
		bin = new byte[appVersionSize];
		try {
			final byte[] temp = appVersion.getBytes("UTF-8");
			// Unlike the name, a version of exactly 32 bytes is also cut, so this field always
			// ends with at least one zero byte.
			if (temp.length >= appVersionSize) {
				try {
					final byte[] truncated = CipherDataOutputStream.truncateToByteLimit(appVersion, appVersionSize - 1, "UTF-8").getBytes("UTF-8");
					System.arraycopy(truncated, 0, bin, 0, truncated.length);
				} catch (UnsupportedCharsetException e) {
					CipherDataInputStream.logError(TAG + "(appVersion) " + e.getClass());
					System.arraycopy(temp, 0, bin, 0, appVersionSize - 1);
				} catch (CharacterCodingException e) {
					CipherDataInputStream.logError(TAG + "(appVersion) " + e.getClass());
					System.arraycopy(temp, 0, bin, 0, appVersionSize - 1);
				}
			} else {
				System.arraycopy(temp, 0, bin, 0, temp.length);
			}
		} catch (UnsupportedEncodingException e) {
			CipherDataInputStream.logError(TAG + "(appVersion) " + e.getClass());
			throw new CompanionUtilPacketCreateException(
				"appVersion is " + "UnsupportedEncoding");
		}
		byteBuffer.put(bin);
	}


}
