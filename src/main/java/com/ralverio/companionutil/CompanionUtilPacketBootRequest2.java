package com.ralverio.companionutil;

import java.util.ArrayList;

/**
 * Game boot request, second form (id 36): the obstruction dialog id at 8 (0 on a first try, else
 * the id of the dialog the user confirmed), an option at 12, the count of title ids at 16, then
 * each title id in a zero-padded 16-byte UTF-8 field.
 */
public class CompanionUtilPacketBootRequest2 extends CompanionUtilPacket {
    static final int TITLE_ID_LEN = 16;

    CompanionUtilPacketBootRequest2(int obstructionDialogId, int option, ArrayList<String> titleIds) throws CompanionUtilPacketCreateException {
        if (titleIds == null || titleIds.isEmpty()) {
            throw new CompanionUtilPacketCreateException("title id list is empty");
        }
        byteBuffer = newFrame(20 + TITLE_ID_LEN * titleIds.size(), 36);
        byteBuffer.putInt(obstructionDialogId);
        byteBuffer.putInt(option);
        byteBuffer.putInt(titleIds.size());
        for (int i = 0; i < titleIds.size(); i++) {
            putText(byteBuffer, 20 + TITLE_ID_LEN * i, titleIds.get(i), TITLE_ID_LEN);
        }
    }
}
