package com.ralverio.companionutil;

import java.nio.ByteBuffer;

/**
 * A new comment (id 44): UTF-8 text from offset 8 to the end of the frame.
 */
public class CompanionUtilPacketCommentViewerNewComment extends CompanionUtilPacket {

    CompanionUtilPacketCommentViewerNewComment(ByteBuffer frame) throws CompanionUtilPacketCreateException {
        setFrame(frame, 44, HEADER_SIZE);
    }
}
