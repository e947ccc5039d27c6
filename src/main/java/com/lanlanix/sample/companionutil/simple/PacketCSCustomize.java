/*
 * Builds the 16-byte frame that sets an object's shape and colour: the header with
 * ID_CS_CUSTOMIZE, then the shape int and the colour int, both little-endian. The colour is
 * reordered from ARGB to RGBA before it is stored.
 */
package com.lanlanix.sample.companionutil.simple;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * PacketCSCustomize is a packet for customize.<br>
 * Companion can set 1.ObjectShape , 2.ObjectColor.
 */
public class PacketCSCustomize extends Packet {
    public final static int SIZE_PACKET = 16;
    public final static int POSITION_OBJECT_SHAPE = 8;
    public final static int POSITION_OBJECT_COLOR = 12;

    private static final String TAG = "PacketCSCustomize";

    /**
     *
     * @param objectShape Object's shape
     * @param objectColor Object's color
     */
    public PacketCSCustomize(int objectShape, int objectColor) {
        mByteBufer = ByteBuffer.allocate(SIZE_PACKET);
        mByteBufer.order(ByteOrder.LITTLE_ENDIAN);

        mByteBufer.putInt(SIZE_PACKET);
        mByteBufer.putInt(ID_CS_CUSTOMIZE);
        mByteBufer.putInt(objectShape);
        mByteBufer.putInt(convertArgbToRgba(objectColor));
    }

    public int getObjectShape() {
        return mByteBufer.getInt(POSITION_OBJECT_SHAPE);
    }

    /**
     * (System currently uses RGBA.)
     *
     * @return
     */
    public int getObjectColor() {
        // Returns the RGBA value written by the constructor, not the ARGB value that was passed
        // in.
        return mByteBufer.getInt(POSITION_OBJECT_COLOR);
    }

    // Convert ARGB to RGBA.
    private int convertArgbToRgba(int val) {
        // Rotates left by 8 bits, moving the alpha byte from the top to the bottom. Example:
        // 0xFF112233 becomes 0x112233FF.
        int convertedVal = (val << 8) | (val >>> 24);
        LogUtil.i(TAG, "convertArgbToRgba :" + Integer.toHexString(val) + " -> " + Integer.toHexString(convertedVal));

        return convertedVal;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("objectShape[" + getObjectShape() + "],");
        sb.append("objectColor[" + getObjectColor() + "]");
        return sb.toString();
    }
}
