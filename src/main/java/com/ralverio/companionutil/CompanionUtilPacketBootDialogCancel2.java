package com.ralverio.companionutil;

/**
 * Cancels the console's obstruction dialog (id 40): 12 bytes, the dialog id at 8.
 */
public class CompanionUtilPacketBootDialogCancel2 extends CompanionUtilPacket {
    static final int SIZE_PACKET = 12;

    CompanionUtilPacketBootDialogCancel2(int obstructionDialogId) {
        byteBuffer = newFrame(SIZE_PACKET, 40);
        byteBuffer.putInt(obstructionDialogId);
    }
}
