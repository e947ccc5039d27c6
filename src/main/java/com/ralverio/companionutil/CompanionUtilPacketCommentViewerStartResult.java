package com.ralverio.companionutil;

import java.nio.ByteBuffer;

/**
 * Comment viewer start result (id 43): 12 bytes, the result at 8.
 */
public class CompanionUtilPacketCommentViewerStartResult extends CompanionUtilPacket {

    CompanionUtilPacketCommentViewerStartResult(ByteBuffer frame) throws CompanionUtilPacketCreateException {
        setFrame(frame, 43, 12);
    }
}
