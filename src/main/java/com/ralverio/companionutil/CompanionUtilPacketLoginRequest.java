/*
 * Builds little-endian binary request packets in the ByteBuffer field inherited from
 * CompanionUtilPacket. The first constructor writes a fixed 384-byte login request: a size and
 * type header, then zero-padded UTF-8 fields in the order given by the POSITION constants. The
 * second constructor writes a 28-byte token update request. getInfo reads the bit-info word back
 * out of the buffer at its login-request offset. An oversize pass code, account ID or PIN throws
 * CompanionUtilPacketCreateException, while an oversize name or OS version is truncated instead.
 */
package com.ralverio.companionutil;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.UnsupportedCharsetException;

public class CompanionUtilPacketLoginRequest extends CompanionUtilPacket {

    private static final String TAG = CompanionUtilPacketLoginRequest.class.getSimpleName();

    /**
     * Equals the 8-byte header plus 4 + 4 + 64 + 256 + 16 + 16 + 16 field bytes, so the sequential
     * puts in the constructor fill the buffer exactly.
     */
    static final int SIZE_PACKET = 384;
    static final int POSITION_PASS_CODE = 8;
    /**
     * Offsets chain from the 8-byte header: 8, 12, 16, 80, 336, 352 and 368. The PIN then ends at
     * 384, matching SIZE_PACKET.
     */
    static final int POSITION_INFO = POSITION_PASS_CODE + 4;
    static final int POSITION_ACCOUNT_ID = POSITION_INFO + 4;
    static final int POSITION_COMPANION_NAME = POSITION_ACCOUNT_ID + 64;
    static final int POSITION_OS_VERSION = POSITION_COMPANION_NAME + 256;
    static final int POSITION_MODEL_NAME = POSITION_OS_VERSION + 16;
    static final int POSITION_PIN_CODE = POSITION_MODEL_NAME + 16;

    static final int PASS_CODE_LEN = 4;
    static final int ACCOUNT_ID_LEN = 64;
    static final int COMPANION_NAME_LEN = 256;
    static final int OS_VERSION_LEN = 16;
    static final int MODEL_NAME_LEN = 16;
    static final int PIN_CODE_LEN = 16;

    /**
     * These values are not combined here; the constructor writes whatever maskBitInfo the caller
     * passes.
     */
    static final int INFO_SDK_VERSION = 14;
    static final int INFO_DEVICE_ANDROID = 0x00;
    static final int INFO_DEVICE_IOS = 0x01;
    @SuppressWarnings("unused")
    static final int INFO_DEVICE_VITA = 0x02;
    @SuppressWarnings("unused")
    static final int INFO_DEVICE_OTHERS = 0x03;
    static final int INFO_ACCOUNT_ID_HASHED = 0x00;
    @SuppressWarnings("unused")
    static final int INFO_ACCOUNT_ID_RAW = 0x01;
    @SuppressWarnings("unused")
    static final int INFO_KIND_SYSTEMCOMPANION = 0x00;
    static final int INFO_KIND_GAMECOMPANION = 0x01;

    /**
     * Fields are written with relative puts, so their order must match the POSITION offsets. A
     * null string argument fails at its getBytes call with a NullPointerException.
     */
    CompanionUtilPacketLoginRequest(int maskBitInfo, String hashedAccountId, String companionName, String osVersion, String modelName, String passCode, String pinCode) throws CompanionUtilPacketCreateException {
        byteBuffer = ByteBuffer.allocate(SIZE_PACKET);
        // In little-endian order, 384 is stored as the bytes 0x80 0x01 0x00 0x00.
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putInt(SIZE_PACKET);
        // packet type: login request
        byteBuffer.putInt(30);
        // passCode
        byte[] passCodeByte = new byte[PASS_CODE_LEN];
        try {
            byte[] passCodeByteSrc = passCode.getBytes("UTF-8");
            // Unlike the name fields, an over-long pass code is rejected rather than truncated.
            if (passCodeByteSrc.length > PASS_CODE_LEN) {
                throw new CompanionUtilPacketCreateException("pass code is wrong");
            }
            System.arraycopy(passCodeByteSrc, 0, passCodeByte, 0, passCodeByteSrc.length);
        } catch (UnsupportedEncodingException e) {
            throw new CompanionUtilPacketCreateException("pass code is UnsupportedEncoding");
        }
        byteBuffer.put(passCodeByte);
        // bitinfo
        byteBuffer.putInt(maskBitInfo);
        // hashedAccountId
        byte[] hashedAccountIdByte = new byte[ACCOUNT_ID_LEN];
        try {
            byte[] hashedAccountIdByteSrc = hashedAccountId.getBytes("UTF-8");
            // A 64-byte limit in UTF-8 bytes, not characters.
            if (hashedAccountIdByteSrc.length > ACCOUNT_ID_LEN) {
                throw new CompanionUtilPacketCreateException("account ID is wrong");
            }
            System.arraycopy(hashedAccountIdByteSrc, 0, hashedAccountIdByte, 0, hashedAccountIdByteSrc.length);
        } catch (UnsupportedEncodingException e) {
            throw new CompanionUtilPacketCreateException("account ID is UnsupportedEncoding");
        }
        byteBuffer.put(hashedAccountIdByte);
        // companionName
        byte[] companionNamebyte = new byte[COMPANION_NAME_LEN];
        try {
            byte[] companionNamebyteSrc = companionName.getBytes("UTF-8");
            // If truncateToByteLimit throws one of the caught exceptions, the error is only logged
            // and the source keeps its full length. System.arraycopy then throws
            // IndexOutOfBoundsException, because the source is longer than 256 bytes.
            if (companionNamebyteSrc.length > COMPANION_NAME_LEN) {
                // truncate 256byte
                try {
                    companionNamebyteSrc = CipherDataOutputStream.truncateToByteLimit(companionName, COMPANION_NAME_LEN, "UTF-8").getBytes("UTF-8");
                } catch (UnsupportedCharsetException e) {
                    CipherDataInputStream.logError(TAG + "(companionName) " + e.getClass());
                } catch (CharacterCodingException e) {
                    CipherDataInputStream.logError(TAG + "(companionName) " + e.getClass());
                }
            }
            System.arraycopy(companionNamebyteSrc, 0, companionNamebyte, 0, companionNamebyteSrc.length);
        } catch (UnsupportedEncodingException e) {
            throw new CompanionUtilPacketCreateException("companionName is UnsupportedEncoding");
        }
        byteBuffer.put(companionNamebyte);
        // osVersion
        byte[] osVersionByte = new byte[OS_VERSION_LEN];
        try {
            byte[] osVersionByteSrc = osVersion.getBytes("UTF-8");
            // Same truncate-then-copy pattern as the companion name, with a limit of 16 bytes.
            if (osVersionByteSrc.length > OS_VERSION_LEN) {
                // truncate 16byte
                try {
                    osVersionByteSrc = CipherDataOutputStream.truncateToByteLimit(osVersion, OS_VERSION_LEN, "UTF-8").getBytes("UTF-8");
                } catch (UnsupportedCharsetException e) {
                    CipherDataInputStream.logError(TAG + "(osVersionByte) " + e.getClass());
                } catch (CharacterCodingException e) {
                    CipherDataInputStream.logError(TAG + "(osVersionByte) " + e.getClass());
                }
            }
            System.arraycopy(osVersionByteSrc, 0, osVersionByte, 0, osVersionByteSrc.length);
        } catch (UnsupportedEncodingException e) {
            throw new CompanionUtilPacketCreateException("osVersionByte is UnsupportedEncoding");
        }
        byteBuffer.put(osVersionByte);
        // modelName
        byte[] modelNamebyte = new byte[MODEL_NAME_LEN];
        try {
            byte[] modelNamebyteSrc = modelName.getBytes("UTF-8");
            // Same pattern again, for the 16-byte model name field.
            if (modelNamebyteSrc.length > MODEL_NAME_LEN) {
                // truncate 16byte
                try {
                    modelNamebyteSrc = CipherDataOutputStream.truncateToByteLimit(modelName, MODEL_NAME_LEN, "UTF-8").getBytes("UTF-8");
                } catch (UnsupportedCharsetException e) {
                    CipherDataInputStream.logError(TAG + "(model name) " + e.getClass());
                } catch (CharacterCodingException e) {
                    CipherDataInputStream.logError(TAG + "(model name) " + e.getClass());
                }
            }
            System.arraycopy(modelNamebyteSrc, 0, modelNamebyte, 0, modelNamebyteSrc.length);
        } catch (UnsupportedEncodingException e) {
            throw new CompanionUtilPacketCreateException("model name is UnsupportedEncoding");
        }
        byteBuffer.put(modelNamebyte);
        // pinCode
        byte[] pinCodeByte = new byte[PIN_CODE_LEN];
        try {
            byte[] pinCodeByteSrc = pinCode.getBytes("UTF-8");
            // The PIN follows the pass code rule: more than 16 UTF-8 bytes is an error, and
            // anything shorter is zero-padded.
            if (pinCodeByteSrc.length > PIN_CODE_LEN) {
                throw new CompanionUtilPacketCreateException("pinCode is wrong");
            }
            System.arraycopy(pinCodeByteSrc, 0, pinCodeByte, 0, pinCodeByteSrc.length);
        } catch (UnsupportedEncodingException e) {
            throw new CompanionUtilPacketCreateException("model name is UnsupportedEncoding");
        }
        byteBuffer.put(pinCodeByte);
    }

    /**
     * Layout is 4 size bytes + 4 type bytes + 16 token bytes + 4 mask bytes = 28.
     */
    CompanionUtilPacketLoginRequest(String accessToken, int maskBitInfo) throws CompanionUtilPacketCreateException {
        final int size = 28;
        byteBuffer = ByteBuffer.allocate(size);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putInt(size);
        // packet type: update token request
        byteBuffer.putInt(6);
        try {
            byte[] accessTokenByte = accessToken.getBytes("UTF-8");
            // The token must be exactly 16 UTF-8 bytes, with no padding. For example, 16 ASCII
            // characters pass, but 16 characters that include one accented letter encode to 17
            // bytes and are rejected.
            if (accessTokenByte.length != 16) {
                throw new CompanionUtilPacketCreateException("credential is wrong");
            }
            byteBuffer.put(accessTokenByte);
        } catch (UnsupportedEncodingException e) {
            throw new CompanionUtilPacketCreateException("credential is UnsupportedEncoding");
        }
        // In this packet the mask sits at offset 24, not at POSITION_INFO (12).
        byteBuffer.putInt(maskBitInfo);
    }

    /**
     * An absolute getInt, so it does not move the buffer position. It uses the login layout; on a
     * token update packet, offset 12 falls inside the token bytes.
     */
    int getInfo() {
        return byteBuffer.getInt(POSITION_INFO);
    }

}
