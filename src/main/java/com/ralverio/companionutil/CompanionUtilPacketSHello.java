package com.ralverio.companionutil;

import java.nio.ByteBuffer;

/**
 * Server hello, received in plain: 28 bytes, the result at 8 (0 = OK) and the 16-byte seed at 12.
 */
public class CompanionUtilPacketSHello extends CompanionUtilPacket {
    static final int SIZE_PACKET = 28;

    CompanionUtilPacketSHello(ByteBuffer frame) throws CompanionUtilPacketCreateException {
        setFrame(frame, 1868784496, SIZE_PACKET);
    }

    int getResult() {
        return byteBuffer.getInt(8);
    }

    /**
     * The seed as a buffer whose 16 remaining bytes are read with a relative get.
     */
    ByteBuffer getSeed() {
        return ByteBuffer.wrap(byteBuffer.array(), 12, 16);
    }
}
