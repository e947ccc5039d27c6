package com.ralverio.companionutil;

import java.nio.ByteBuffer;

/**
 * Login result (id 7): 16 bytes, the result at 8 (0 OK, 20 PIN needed, 22 passcode needed, 23/26
 * wrong PIN, 24 wrong passcode) and the standby option at 12 (0 = standby supported).
 */
public class CompanionUtilPacketLoginResult extends CompanionUtilPacket {
    static final int SIZE_PACKET = 16;

    CompanionUtilPacketLoginResult(ByteBuffer frame) throws CompanionUtilPacketCreateException {
        setFrame(frame, 7, SIZE_PACKET);
    }

    /**
     * A result made on this side, for failures that never reach the console.
     */
    CompanionUtilPacketLoginResult(int result, int standbyOption) {
        byteBuffer = newFrame(SIZE_PACKET, 7);
        byteBuffer.putInt(result);
        byteBuffer.putInt(standbyOption);
    }

    int getResult() {
        return byteBuffer.getInt(8);
    }

    int getStandbyOption() {
        return byteBuffer.getInt(12);
    }
}
