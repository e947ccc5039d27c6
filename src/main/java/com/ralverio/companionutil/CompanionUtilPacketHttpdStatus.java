/*
 * Read-only view of a received 48-byte httpd status frame. The constructor checks the id and size
 * once; each getter then reads one little-endian int at a fixed absolute offset, so no read moves
 * the buffer's position.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;

/**
 * Second-screen httpd status (id 22): 48 bytes, ten ints from offset 8 in the order of the getters
 * below; the two flags are 0 or 1.
 */
public class CompanionUtilPacketHttpdStatus extends CompanionUtilPacket {
    static final int SIZE_PACKET = 48;

    CompanionUtilPacketHttpdStatus(ByteBuffer frame) throws CompanionUtilPacketCreateException {
        // A frame whose int at offset 4 is not 22, or whose capacity is under 48 bytes, throws
        // here, so the later reads up to offset 44 stay in bounds.
        setFrame(frame, 22, SIZE_PACKET);
    }

    int getStatusHttpd() {
        return byteBuffer.getInt(8);
    }

    int getPort() {
        return byteBuffer.getInt(12);
    }

    int getOptionOrientation() {
        return byteBuffer.getInt(16);
    }

    boolean isSupportHostInformation() {
        // Any nonzero value reads as true, not only 1.
        return byteBuffer.getInt(20) != 0;
    }

    int getOptionLanguage() {
        return byteBuffer.getInt(24);
    }

    int getOptionDateFormat() {
        return byteBuffer.getInt(28);
    }

    int getOptionTimeFormat() {
        return byteBuffer.getInt(32);
    }

    int getOptionTimeZoneOffset() {
        return byteBuffer.getInt(36);
    }

    int getOptionSummertimeSetting() {
        return byteBuffer.getInt(40);
    }

    boolean isSupportZoom() {
        return byteBuffer.getInt(44) != 0;
    }
}
