package com.ralverio.companionutil;

import java.nio.ByteBuffer;

/**
 * Comment viewer event (id 48), both ways: 12 bytes, the event at 8.
 */
public class CompanionUtilPacketCommentViewerEvent extends CompanionUtilPacket {

    CompanionUtilPacketCommentViewerEvent(ByteBuffer frame) throws CompanionUtilPacketCreateException {
        setFrame(frame, 48, 12);
    }
}
