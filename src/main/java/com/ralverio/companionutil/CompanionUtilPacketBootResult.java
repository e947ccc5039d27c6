package com.ralverio.companionutil;

import java.nio.ByteBuffer;

/**
 * Game boot result (id 11): 12 bytes, the result at 8.
 */
public class CompanionUtilPacketBootResult extends CompanionUtilPacket {
    static final int SIZE_PACKET = 12;

    CompanionUtilPacketBootResult(ByteBuffer frame) throws CompanionUtilPacketCreateException {
        setFrame(frame, 11, SIZE_PACKET);
    }

    /**
     * A result made on this side, for failures that never reach the console.
     */
    CompanionUtilPacketBootResult(int result) {
        byteBuffer = newFrame(SIZE_PACKET, 11);
        byteBuffer.putInt(result);
    }

    int getResult() {
        return byteBuffer.getInt(8);
    }
}
