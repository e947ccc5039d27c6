package com.ralverio.companionutil;

/**
 * Standby (power off) request (id 26): the 8-byte header alone.
 */
public class CompanionUtilPacketStandbyRequest extends CompanionUtilPacket {

    CompanionUtilPacketStandbyRequest() {
        byteBuffer = newFrame(HEADER_SIZE, 26);
    }
}
