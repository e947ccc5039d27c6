/*
 * Wraps a received 16-byte error frame from the game: a result int at offset 8 and a request id
 * int at offset 12, both read at fixed indexes.
 */
package com.lanlanix.sample.companionutil.simple;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * PacketSCErrorResult is a packet for Game's error result.
 */

public class PacketSCErrorResult extends Packet {
    public final static int SIZE_PACKET = 16;
    public final static int POSITION_RESULT = 8;
    public final static int POSITION_REQUEST_ID = 12;

    /**
     * Runs the same checks as PacketSCConnectDone: the header, an exact size of 16, and the id. A
     * failure throws, and in DispatcherThread that drops the rest of the read.
     */
    public PacketSCErrorResult( ByteBuffer byteBuffer ) throws PacketException {
        byteBuffer.order( ByteOrder.LITTLE_ENDIAN );

        mByteBufer = byteBuffer;
        super.checkPacket();

        if( byteBuffer.limit() != SIZE_PACKET ) {
            throw new PacketException( "illegal packet size[" + byteBuffer.limit() + "]" );
        }

        if( getID() != ID_SC_ERROR_RESULT ) {
            throw new PacketException( "ID is wrong" );
        }
    }

    public int getResult() {
        return mByteBufer.getInt( POSITION_RESULT );
    }

    public int getRequestId() {
        return mByteBufer.getInt( POSITION_REQUEST_ID );
    }

    @Override
    public String toString() {

        StringBuffer sb = new StringBuffer();
        sb.append( "result[" + getResult() + "]," );
        sb.append( "requestId[" + getRequestId() + "]" );

        return sb.toString();
    }
}
