/*
 * Base for every frame exchanged with the game. Each frame starts with a little-endian int length
 * at offset 0, covering the whole frame, and an int id at offset 4. Subclasses fill mByteBufer,
 * either by building a frame or by wrapping a received one. The constructors that wrap a received
 * frame call checkPacket before trusting it. The getters read fields at fixed indexes, and
 * getStringFromByteBuffer decodes zero-terminated UTF-8 text fields.
 */
package com.lanlanix.sample.companionutil.simple;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Abstract Packet class.<br>
 * This class provides Constant value for communication between Game and Companion.
 *
 */

abstract class Packet {
    /**
     * Set by each subclass constructor. The getters read it with absolute indexes, so its position
     * does not matter to them.
     */
    protected ByteBuffer mByteBufer;

    /**
     * Header layout: length at offset 0 and id at offset 4, both ints, so a header is 8 bytes.
     */
    public final static int POSITION_LENGTH = 0;
    public final static int POSITION_ID = 4;

    /**
     * Ids for packets that this side sends. The SC ids below reuse 0 and 1, so an id must be read
     * together with its direction.
     */
    public static final int ID_CS_CONNECT = 0;
    public static final int ID_CS_DISCONNECT = 1;
    public static final int ID_CS_CUSTOMIZE = 2;

    public final static int ID_SC_CONNECT_DONE = 0;
    public final static int ID_SC_UPDATE_USER_INFO = 1;
    public final static int ID_SC_DISCONNECT = 0x8F000001;

    public final static int ID_TOUCH = 0x00000200;
    public final static int ID_CURSOR_UPDATE = 0x00000400;
    public final static int ID_TOGGLE_PAUSE = 0x00000401;
    public final static int ID_GENERIC_PACKET = 0x00000402;

    public final static int ID_RESULT_OK = 0x00000000;
    public final static int ID_RESULT_VERSION_MISMATCH = 0x00000001;
    public final static int ID_RESULT_ALREADY_CONNECTED = 0x00000002;
    public final static int ID_RESULT_NOT_SUPPORTED = 0x00000003;

    /**
     * The result that GameSession passes to PacketSCConnectDone(int) when the connection fails.
     */
    public final static int ID_ERROR_NETWORK_DISCONNECT = -1;
    public final static int ID_SC_ERROR_RESULT = 0x80000000;
    public final static int ID_SC_GAME_MAX = 0x8FFFFFFF;

    /**
     * Example: an 8-byte buffer whose length field is 8 passes, while a 16-byte buffer whose field
     * says 12 throws.
     */
    public void checkPacket() throws PacketException {
        mByteBufer.order(ByteOrder.LITTLE_ENDIAN);

        //check at least over 8 byte length.
        if (mByteBufer.limit() < POSITION_LENGTH + POSITION_ID + 4) {
            throw new PacketException("Packet is too short: less than 8 byte");
        }
        // check packet length
        if (mByteBufer.limit() != mByteBufer.getInt(POSITION_LENGTH)) {
            throw new PacketException("Packet length differ to Length value");
        }
    }

    public int length() {
        return mByteBufer.getInt(POSITION_LENGTH);
    }
    public int getID() {
        return mByteBufer.getInt(POSITION_ID);
    }
    /**
     * Returns the backing array itself, which holds the whole frame for packets built here, so
     * changes to it change the packet.
     */
    public byte[] getByte() {
        byte[] buff;
        try{buff=mByteBufer.array();}
        catch(UnsupportedOperationException  e){
            // No accessible backing array: fall back to an empty 16 byte array.
            buff=new byte[16];
        }
        return buff;
    }

    /**
     * length must be at least 1, because bytes[0] is read. A first byte of 0 returns null;
     * otherwise the text ends at the first zero byte, so 16 bytes holding "Bob" and then zeros
     * decode as "Bob". clear() afterwards sets the position to 0 and the limit to capacity.
     */
    protected String getStringFromByteBuffer(int offset, int length) throws PacketException {

        byte[] bytes = new byte[length];
        String string = null;

        mByteBufer.position(offset);
        mByteBufer.get( bytes, 0, bytes.length );

        if( bytes[0] != 0 ) {
            try {
                string = new String( bytes, 0, byteArrayLen( bytes ), "UTF-8" );
            } catch (UnsupportedEncodingException e) {
                throw new PacketException( "UnsupportedEncodingException" + e.getMessage() );
            }
        }

        //Clear Buffer
        mByteBufer.clear();

        return string;
    }

    /**
     * Returns the index of the first zero byte, or the array length when there is none.
     */
    private static int byteArrayLen( byte[] array ) {

        int res = array.length;

        for( int i=0; i<array.length; i++ ) {
            if( array[ i ] == 0 ) {
                res = i;
                break;
            }
        }
        return res;
    }
}
