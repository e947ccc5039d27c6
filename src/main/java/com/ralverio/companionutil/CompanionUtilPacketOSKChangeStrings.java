package com.ralverio.companionutil;

import java.nio.ByteBuffer;

/**
 * The keyboard's whole text (id 14), both ways: UTF-8 from offset 8 to the end of the frame.
 */
public class CompanionUtilPacketOSKChangeStrings extends CompanionUtilPacket {

    CompanionUtilPacketOSKChangeStrings(ByteBuffer frame) throws CompanionUtilPacketCreateException {
        setFrame(frame, 14, HEADER_SIZE);
    }

    CompanionUtilPacketOSKChangeStrings(String text) {
        byte[] bytes = text.getBytes(UTF8);
        byteBuffer = newFrame(HEADER_SIZE + bytes.length, 14);
        byteBuffer.put(bytes);
    }

    String getString() {
        return getText(HEADER_SIZE, byteBuffer.capacity() - HEADER_SIZE);
    }
}
