package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * Base of every console packet. A frame is little-endian: its total length (header included) at
 * offset 0, its packet id at offset 4, then the body. A sent packet builds its whole frame in
 * byteBuffer; a received one keeps the frame the session read, whose position is left at the end,
 * so every read here is absolute.
 */
public abstract class CompanionUtilPacket {
    static final int HEADER_SIZE = 8;
    static final Charset UTF8 = Charset.forName("UTF-8");

    ByteBuffer byteBuffer;

    CompanionUtilPacket() {
    }

    /**
     * A new frame of size bytes with its header written; the body follows at offset 8.
     */
    static ByteBuffer newFrame(int size, int id) {
        ByteBuffer buffer = ByteBuffer.allocate(size);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(size);
        buffer.putInt(id);
        return buffer;
    }

    /**
     * Keeps a received frame. It must carry the expected id and hold at least size bytes.
     */
    final void setFrame(ByteBuffer frame, int id, int size) throws CompanionUtilPacketCreateException {
        frame.order(ByteOrder.LITTLE_ENDIAN);
        if (frame.capacity() < size || frame.getInt(4) != id) {
            throw new CompanionUtilPacketCreateException("illegal packet[" + frame.capacity() + "]");
        }
        byteBuffer = frame;
    }

    /**
     * Writes text as UTF-8 into a zero-padded field; text longer than the field is refused.
     */
    static void putText(ByteBuffer buffer, int offset, String text, int length) throws CompanionUtilPacketCreateException {
        byte[] bytes = text.getBytes(UTF8);
        if (bytes.length > length) {
            throw new CompanionUtilPacketCreateException("text is too long[" + text + "]");
        }
        System.arraycopy(bytes, 0, buffer.array(), offset, bytes.length);
    }

    /**
     * UTF-8 text of a field, up to its first zero byte.
     */
    final String getText(int offset, int length) {
        byte[] bytes = byteBuffer.array();
        int end = offset;
        while (end < offset + length && bytes[end] != 0) {
            end++;
        }
        return new String(bytes, offset, end - offset, UTF8);
    }

    int getID() {
        return byteBuffer.getInt(4);
    }

    byte[] getByte() {
        return byteBuffer.array();
    }
}
