package com.ralverio.companionutil;

import java.nio.ByteBuffer;

/**
 * Game boot result, second form (id 37), 420 bytes: the result at 8 (0/10 booted, 31 another
 * application must be closed first), the obstruction type at 12, the obstruction dialog id at 16,
 * then zero-padded UTF-8 fields: obstruction title name [128] at 20, second obstruction title name
 * [128] at 148, boot title id [16] at 276 and boot title name [128] at 292. An empty field reads
 * as null.
 */
public class CompanionUtilPacketBootResult2 extends CompanionUtilPacket {
    static final int SIZE_PACKET = 420;

    CompanionUtilPacketBootResult2(ByteBuffer frame) throws CompanionUtilPacketCreateException {
        setFrame(frame, 37, SIZE_PACKET);
    }

    /**
     * A result made on this side, for failures that never reach the console.
     */
    CompanionUtilPacketBootResult2(int result) {
        byteBuffer = newFrame(SIZE_PACKET, 37);
        byteBuffer.putInt(result);
    }

    int getResult() {
        return byteBuffer.getInt(8);
    }

    int getObstructionType() {
        return byteBuffer.getInt(12);
    }

    int getObstructionDialogId() {
        return byteBuffer.getInt(16);
    }

    String getObstructionTitleName() {
        return field(20, 128);
    }

    String getObstructionTitleName2() {
        return field(148, 128);
    }

    String getBootTitleId() {
        return field(276, 16);
    }

    String getBootTitleName() {
        return field(292, 128);
    }

    private String field(int offset, int length) {
        String text = getText(offset, length);
        return text.isEmpty() ? null : text;
    }
}
