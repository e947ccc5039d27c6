package com.ralverio.companionutil;

import java.util.ArrayList;

/**
 * Game boot request (id 10): the count of title ids at 8, then each title id in a zero-padded
 * 16-byte UTF-8 field.
 */
public class CompanionUtilPacketBootRequest extends CompanionUtilPacket {
    static final int TITLE_ID_LEN = 16;

    CompanionUtilPacketBootRequest(ArrayList<String> titleIds) throws CompanionUtilPacketCreateException {
        if (titleIds == null || titleIds.isEmpty()) {
            throw new CompanionUtilPacketCreateException("title id list is empty");
        }
        byteBuffer = newFrame(12 + TITLE_ID_LEN * titleIds.size(), 10);
        byteBuffer.putInt(titleIds.size());
        for (int i = 0; i < titleIds.size(); i++) {
            putText(byteBuffer, 12 + TITLE_ID_LEN * i, titleIds.get(i), TITLE_ID_LEN);
        }
    }
}
