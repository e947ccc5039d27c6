package com.ralverio.companionutil;

/**
 * Bye, sent before the client closes (id 4): the 8-byte header alone.
 */
public class CompanionUtilPacketBye extends CompanionUtilPacket {

    CompanionUtilPacketBye() {
        byteBuffer = newFrame(HEADER_SIZE, 4);
    }
}
