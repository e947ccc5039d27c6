package com.ralverio.companionutil;

/**
 * A comment sent to the comment viewer (id 45): UTF-8 text from offset 8 to the end of the frame.
 */
public class CompanionUtilPacketCommentViewerSendComment extends CompanionUtilPacket {

    CompanionUtilPacketCommentViewerSendComment(String comment) {
        byte[] bytes = comment.getBytes(UTF8);
        byteBuffer = newFrame(HEADER_SIZE + bytes.length, 45);
        byteBuffer.put(bytes);
    }
}
