package com.lanlanix.sample.companionutil.simple;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * PacketCSConnect is for connect.
 */

public class PacketCSConnect extends Packet {
    /**
     * 12 bytes: the 8-byte header, the minor short at 8 and the major short at 10.
     */
    public final static int SIZE_PACKET = 12;
    public final static int POSITION_VERSION = 8;
    public final static int POSITION_MINOR_VERSION = 8;
    public final static int POSITION_MAJOR_VERSION = 10;

    public PacketCSConnect(short majorVersion, short minorVersion) {
        mByteBufer = ByteBuffer.allocate(SIZE_PACKET);
        mByteBufer.order(ByteOrder.LITTLE_ENDIAN);

        mByteBufer.putInt(SIZE_PACKET);
        mByteBufer.putInt(ID_CS_CONNECT);
        // Minor is written first, so the little-endian int at 8 holds major in its upper 16 bits.
        // Example: version 1.0 reads as 0x00010000.
        mByteBufer.putShort(minorVersion);
        mByteBufer.putShort(majorVersion);
    }

    /**
     * Game's version. It is int value.<br>
     * Upper 16 bit is major version.
     * Lower 16 bit is minor version.
     * @return Version
     */
    public int getVersion() {
        return mByteBufer.getInt(POSITION_VERSION);
    }

    /**
     *
     * @return Major Version
     */
    public short getMajorVersion() {
        return mByteBufer.getShort(POSITION_MAJOR_VERSION);
    }

    /**
     *
     * @return Minor Version
     */
    public short getMinorVersion() {
        return mByteBufer.getShort(POSITION_MINOR_VERSION);
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("version[" + getVersion() + "]");
        return sb.toString();
    }
}
