package com.ralverio.companionutil;

/**
 * Logout request (id 34): the 8-byte header alone.
 */
public class CompanionUtilPacketLogoutRequest extends CompanionUtilPacket {

    CompanionUtilPacketLogoutRequest() {
        byteBuffer = newFrame(HEADER_SIZE, 34);
    }
}
