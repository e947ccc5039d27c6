/*
 * Builds the 8-byte header-only frame with ID_SC_DISCONNECT. GameSession's SendThread hands one to
 * mProc.procPacket when it is interrupted, to report that the game disconnected.
 */
package com.lanlanix.sample.companionutil.simple;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * PacketSCDisconnect is a packet for game disconnect.
 */

public class PacketSCDisconnect extends Packet {
    public final static int SIZE_PACKET = 8;
    public PacketSCDisconnect(){
        mByteBufer = ByteBuffer.allocate(SIZE_PACKET);
        mByteBufer.order(ByteOrder.LITTLE_ENDIAN);
        mByteBufer.putInt(SIZE_PACKET);
        mByteBufer.putInt(ID_SC_DISCONNECT);
    }
}
