package com.ralverio.companionutil;

/**
 * Comment viewer start request (id 42): the 8-byte header alone.
 */
public class CompanionUtilPacketCommentViewerStartRequest extends CompanionUtilPacket {

    CompanionUtilPacketCommentViewerStartRequest() {
        byteBuffer = newFrame(HEADER_SIZE, 42);
    }
}
