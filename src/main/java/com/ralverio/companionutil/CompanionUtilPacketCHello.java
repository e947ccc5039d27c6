package com.ralverio.companionutil;

import java.nio.ByteBuffer;

/**
 * Client hello, sent in plain: 28 bytes, the protocol version at 8 and 16 seed bytes at 12. It
 * carries the same id as the server hello.
 */
public class CompanionUtilPacketCHello extends CompanionUtilPacket {
    static final int SIZE_PACKET = 28;

    /**
     * The seed buffer must hold 16 bytes from its position.
     */
    CompanionUtilPacketCHello(int version, ByteBuffer seed) throws CompanionUtilPacketCreateException {
        if (seed.remaining() != 16) {
            throw new CompanionUtilPacketCreateException("seed is wrong");
        }
        byteBuffer = newFrame(SIZE_PACKET, 1868784496);
        byteBuffer.putInt(version);
        byteBuffer.put(seed);
    }
}
