package com.ralverio.companionutil;

/**
 * Request to open the console's on-screen keyboard (id 12): the 8-byte header alone.
 */
public class CompanionUtilPacketOSKStartRequest extends CompanionUtilPacket {

    CompanionUtilPacketOSKStartRequest() {
        byteBuffer = newFrame(HEADER_SIZE, 12);
    }
}
