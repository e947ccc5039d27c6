package com.ralverio.companionutil;

/**
 * Remote control status (id 28): 12 bytes, the status at 8.
 */
public class CompanionUtilPacketRemoteControlStatus extends CompanionUtilPacket {
    static final int SIZE_PACKET = 12;

    CompanionUtilPacketRemoteControlStatus(int status) {
        byteBuffer = newFrame(SIZE_PACKET, 28);
        byteBuffer.putInt(status);
    }
}
