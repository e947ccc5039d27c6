package com.ralverio.companionutil;

import java.nio.ByteBuffer;

/**
 * Server status (id 18): 12 bytes, the status bits at 8. Bit 0: the comment viewer is on air; bit
 * 1: the console's keyboard is open.
 */
public class CompanionUtilPacketServerStatus extends CompanionUtilPacket {
    static final int SIZE_PACKET = 12;

    CompanionUtilPacketServerStatus(ByteBuffer frame) throws CompanionUtilPacketCreateException {
        setFrame(frame, 18, SIZE_PACKET);
    }

    int getStatus() {
        return byteBuffer.getInt(8);
    }

    boolean isCommentViewerOnAir() {
        return (getStatus() & 1) != 0;
    }

    boolean isOskOpened() {
        return (getStatus() & 2) != 0;
    }
}
