package com.ralverio.companionutil;

import java.nio.ByteBuffer;

/**
 * Standby result (id 27): 12 bytes, the result at 8.
 */
public class CompanionUtilPacketStandbyResult extends CompanionUtilPacket {
    static final int SIZE_PACKET = 12;

    CompanionUtilPacketStandbyResult(ByteBuffer frame) throws CompanionUtilPacketCreateException {
        setFrame(frame, 27, SIZE_PACKET);
    }

    /**
     * A result made on this side, for failures that never reach the console.
     */
    CompanionUtilPacketStandbyResult(int result) {
        byteBuffer = newFrame(SIZE_PACKET, 27);
        byteBuffer.putInt(result);
    }

    int getResult() {
        return byteBuffer.getInt(8);
    }
}
