/*
 * Relays comment viewer traffic in both directions. Commands 100 to 102 cast their argument to the
 * matching packet type and send its bytes through the shared sender. Incoming packets with IDs 43,
 * 44, 46 and 48 are cast and handed to the matching callback. Commands -1 and 0 switch the
 * inherited state between disabled and enabled, but incoming packets are dispatched whatever the
 * state is.
 */
package com.ralverio.companionutil;

public class ProcCommentViewer extends CompanionUtilHandler {
	private final static String TAG = "n";
	@Override
	final void handleCommand(int id, Object obj) {
		// obj must be of the packet class that matches id, or the cast throws ClassCastException;
		// unknown ids do nothing.
		switch (id) {
		case -1: // disable
			state = -1;
			CipherDataInputStream.logInfo(TAG + " STATE_COMMAND_DISABLE");
			break;
		case 0: // enable
			// Enable only acts from the disabled state, so any other state is left as it is.
			if (state == -1) {
				state = 0;
				CipherDataInputStream.logInfo(TAG + " STATE_COMMAND_ENABLE");
			}
			break;
		// The send commands never check state, and the result of packetSender.send is not
		// examined.
		case 100:
			CompanionUtilPacketCommentViewerStartRequest packetCommentViewerStartRequest
				= (CompanionUtilPacketCommentViewerStartRequest) obj;
			packetSender.send(packetCommentViewerStartRequest.getByte());
			CipherDataInputStream.logInfo(TAG + " packetCommentViewerStartRequest send");
			break;
		case 101:
			CompanionUtilPacketCommentViewerEvent packetCommentViewerEvent
				= (CompanionUtilPacketCommentViewerEvent) obj;
			packetSender.send(packetCommentViewerEvent.getByte());
			CipherDataInputStream.logInfo(TAG + " packetCommentViewerEvent send");
			break;
		case 102:
			CompanionUtilPacketCommentViewerSendComment packetCommentViewerSendComment
				= (CompanionUtilPacketCommentViewerSendComment) obj;
			packetSender.send(packetCommentViewerSendComment.getByte());
			CipherDataInputStream.logInfo(TAG + " packetCommentViewerSendComment send");
			break;
		default:
			break;
		}
	}

	@Override
	final void handlePacket(CompanionUtilPacket packet) {
		// Each cast assumes the ID belongs to the named packet class; any other ID is ignored.
		switch (packet.getID()) {
		case 43:
			CompanionUtilPacketCommentViewerStartResult packetCommentViewerStartResult = (CompanionUtilPacketCommentViewerStartResult) packet;
			CipherDataInputStream.logInfo("packetCommentViewerStartResult:" + packetCommentViewerStartResult);
			callbackDispatcher.commentViewerStartResultCallback(packetCommentViewerStartResult);
			break;
		case 44:
			CompanionUtilPacketCommentViewerNewComment packetCommentViewerNewComment = (CompanionUtilPacketCommentViewerNewComment) packet;
			CipherDataInputStream.logInfo("packetCommentViewerNewComment:" + packetCommentViewerNewComment);
			callbackDispatcher.commentViewerNewCommentCallback(packetCommentViewerNewComment);
			break;
		case 46:
			CompanionUtilPacketCommentViewerNewCommentHalf packetCommentViewerNewCommentHalf = (CompanionUtilPacketCommentViewerNewCommentHalf) packet;
			CipherDataInputStream.logInfo("packetCommentViewerNewCommentHalf:" + packetCommentViewerNewCommentHalf);
			callbackDispatcher.commentViewerNewCommentHalfCallback(packetCommentViewerNewCommentHalf);
			break;
		case 48:
			CompanionUtilPacketCommentViewerEvent packetCommentViewerEvent = (CompanionUtilPacketCommentViewerEvent) packet;
			CipherDataInputStream.logInfo("packetCommentViewerEvent:" + packetCommentViewerEvent);
			callbackDispatcher.commentViewerEventCallback(packetCommentViewerEvent);
			break;
		default:
			break;
		}
	}
}
