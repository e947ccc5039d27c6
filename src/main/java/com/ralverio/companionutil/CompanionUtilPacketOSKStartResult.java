package com.ralverio.companionutil;

import java.nio.ByteBuffer;

/**
 * Answer to the keyboard start request (id 13): the result at 8 (0 = opened), then the text the
 * console's input field holds, in UTF-8, up to the end of the frame.
 */
public class CompanionUtilPacketOSKStartResult extends CompanionUtilPacket {

    CompanionUtilPacketOSKStartResult(ByteBuffer frame) throws CompanionUtilPacketCreateException {
        setFrame(frame, 13, 12);
    }

    int getResult() {
        return byteBuffer.getInt(8);
    }

    String getString() {
        return getText(12, byteBuffer.capacity() - 12);
    }
}
