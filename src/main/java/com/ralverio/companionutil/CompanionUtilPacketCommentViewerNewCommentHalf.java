package com.ralverio.companionutil;

import java.nio.ByteBuffer;

/**
 * A new comment, half-width form (id 46): UTF-8 text from offset 8 to the end of the frame.
 */
public class CompanionUtilPacketCommentViewerNewCommentHalf extends CompanionUtilPacket {

    CompanionUtilPacketCommentViewerNewCommentHalf(ByteBuffer frame) throws CompanionUtilPacketCreateException {
        setFrame(frame, 46, HEADER_SIZE);
    }
}
