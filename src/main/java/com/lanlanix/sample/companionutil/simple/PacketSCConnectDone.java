/*
 * The game's reply to a connect, holding a result at offset 8 and the game's version at offset 12.
 * One constructor validates a received 16-byte frame. The other builds a frame locally so that a
 * connection failure can be reported in the same form.
 */
package com.lanlanix.sample.companionutil.simple;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * PacketSCConnectDone is a packet for connect done.
 */

public class PacketSCConnectDone extends Packet {
    public final static int SIZE_PACKET = 16;
    public final static int POSITION_RESULT = 8;
    /**
     * The version is one little-endian int at offset 12: minor is the short at 12 and major the
     * short at 14, so major forms the upper 16 bits of the int.
     */
    public final static int POSITION_VERSION = 12;
    public final static int POSITION_MINOR_VERSION = 12;
    public final static int POSITION_MAJOR_VERSION = 14;

    /**
     * Parses a received frame. It runs the header check, then requires an exact size of 16 and the
     * right id; any failure throws PacketException.
     */
    public PacketSCConnectDone(ByteBuffer byteBuffer) throws PacketException {
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        mByteBufer = byteBuffer;
        super.checkPacket();

        if( byteBuffer.limit() != SIZE_PACKET ) {
            throw new PacketException( "illegal packet size[" + byteBuffer.limit() + "]" );
        }

        if( getID() != ID_SC_CONNECT_DONE ) {
            throw new PacketException( "ID is wrong" );
        }
    }

    //Provided only for communication errors.
    public PacketSCConnectDone(int result) {
        mByteBufer = ByteBuffer.allocate(SIZE_PACKET);
        mByteBufer.order(ByteOrder.LITTLE_ENDIAN);

        mByteBufer.putInt(SIZE_PACKET);
        mByteBufer.putInt(ID_SC_CONNECT_DONE);
        mByteBufer.putInt(result);
        // Example: major 1 and minor 0 give 0x00010000. Read back, the short at 12 is 0 and the
        // short at 14 is 1.
        mByteBufer.putInt(GameSession.VERSION_MAJOR << 16 | GameSession.VERSION_MINOR);
    }

    /**
     * Communication Result
     *
     * @return
     */
    public int getResult() {
        return mByteBufer.getInt(POSITION_RESULT);
    }

    /**
     * It is acquired from Game's version.<br>
     *
     * @return
     */
    public int getVersion() {
        return mByteBufer.getInt(POSITION_VERSION);
    }

    /**
     * Major version
     *
     * @return MajorVersion
     */
    public short getMajorVersion() {
        return mByteBufer.getShort(POSITION_MAJOR_VERSION);
    }

    /**
     * Minor Version
     *
     * @return MinorVersion
     */
    public short getMinorVersion() {
        return mByteBufer.getShort(POSITION_MINOR_VERSION);
    }

    /**
     * Compare version
     *
     * @param major
     * @param minor
     * @return true:enable   false:disable
     */
    public boolean checkEnableVersion( short major, short minor ) {
        // Example: requesting 1.0 (0x00010000) against a game at 1.2 (0x00010002) is accepted, but
        // against 0.9 (0x00000009) it is not. A result of ID_RESULT_VERSION_MISMATCH rejects the
        // version regardless.
        int reqVersion = (major << 16) | minor;
        int comVersion = getMajorVersion() << 16 | getMinorVersion();

        return ( getResult() != ID_RESULT_VERSION_MISMATCH ) && ( reqVersion == comVersion || reqVersion < comVersion );
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("result[" + getResult() + "],");
        sb.append("version[" + getVersion() + "]");
        return sb.toString();
    }
}
