package com.ralverio.companionutil;

import java.nio.ByteBuffer;

/**
 * Keyboard control (id 16), both ways: 12 bytes, the option at 8. Either side ends the keyboard
 * with it.
 */
public class CompanionUtilPacketOSKControl extends CompanionUtilPacket {
    static final int SIZE_PACKET = 12;

    CompanionUtilPacketOSKControl(ByteBuffer frame) throws CompanionUtilPacketCreateException {
        setFrame(frame, 16, SIZE_PACKET);
    }

    CompanionUtilPacketOSKControl(int option) {
        byteBuffer = newFrame(SIZE_PACKET, 16);
        byteBuffer.putInt(option);
    }

    int getOption() {
        return byteBuffer.getInt(8);
    }
}
