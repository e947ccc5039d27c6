package com.ralverio.companionutil;

import java.nio.ByteBuffer;

/**
 * Logout result (id 35): 12 bytes, the result at 8.
 */
public class CompanionUtilPacketLogoutResult extends CompanionUtilPacket {
    static final int SIZE_PACKET = 12;

    CompanionUtilPacketLogoutResult(ByteBuffer frame) throws CompanionUtilPacketCreateException {
        setFrame(frame, 35, SIZE_PACKET);
    }

    /**
     * A result made on this side, for failures that never reach the console.
     */
    CompanionUtilPacketLogoutResult(int result) {
        byteBuffer = newFrame(SIZE_PACKET, 35);
        byteBuffer.putInt(result);
    }

    int getResult() {
        return byteBuffer.getInt(8);
    }
}
