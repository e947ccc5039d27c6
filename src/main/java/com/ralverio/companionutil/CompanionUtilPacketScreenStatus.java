/*
 * Wraps a received screen status frame, checked for id 24 and at least 12 bytes, and exposes the
 * little-endian int at offset 8.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;

/**
 * Screen status (id 24): 12 bytes, the status at 8.
 */
public class CompanionUtilPacketScreenStatus extends CompanionUtilPacket {
    static final int SIZE_PACKET = 12;

    CompanionUtilPacketScreenStatus(ByteBuffer frame) throws CompanionUtilPacketCreateException {
        setFrame(frame, 24, SIZE_PACKET);
    }

    int getStatus() {
        return byteBuffer.getInt(8);
    }
}
