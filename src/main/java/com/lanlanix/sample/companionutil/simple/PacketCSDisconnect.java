/*
 * Builds an 8-byte frame that holds only a header, length 8 and ID_CS_DISCONNECT.
 * GameSession.disconnect passes one to mProc.procCommand before stopping its threads.
 */
package com.lanlanix.sample.companionutil.simple;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * PacketCSDisconnect is a packet for disconnect.
 */

public class PacketCSDisconnect extends Packet {
    public final static int SIZE_PACKET = 8;

    public PacketCSDisconnect() {
        mByteBufer = ByteBuffer.allocate(SIZE_PACKET);
        mByteBufer.order(ByteOrder.LITTLE_ENDIAN);

        mByteBufer.putInt(SIZE_PACKET);
        mByteBufer.putInt(ID_CS_DISCONNECT);
    }
}
