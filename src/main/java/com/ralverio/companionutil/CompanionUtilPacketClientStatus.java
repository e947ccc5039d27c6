package com.ralverio.companionutil;

/**
 * Client status (id 20), the keep-alive sent every 10 s: 12 bytes, the status bits at 8.
 */
public class CompanionUtilPacketClientStatus extends CompanionUtilPacket {
    static final int SIZE_PACKET = 12;

    CompanionUtilPacketClientStatus(int status) {
        byteBuffer = newFrame(SIZE_PACKET, 20);
        byteBuffer.putInt(status);
    }

    /**
     * Bit 0: the second-screen httpd is active; bit 1: the client's keyboard is open.
     */
    static int generateStatus(boolean httpdActive, boolean clientOskOpened) {
        return (httpdActive ? 1 : 0) | (clientOskOpened ? 2 : 0);
    }
}
