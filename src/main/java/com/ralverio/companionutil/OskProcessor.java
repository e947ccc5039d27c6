/*
 * Tracks an on-screen keyboard session in the inherited state field: -1 disabled, 0 enabled with
 * no session, then waiting for the start result, then open. Command 400 sends a start request and
 * waits. Start result packet 13 opens the session and is passed to callbackDispatcher. While the
 * session is open, commands 401 and 402 send the string-change and control packets taken from
 * info, and packets 14 and 16 from the server are passed on. Sending a control packet closes the
 * session, but receiving one does not.
 */
package com.ralverio.companionutil;

public final class OskProcessor extends CompanionUtilHandler {

	private static int STATE_START_RESULT_WAIT = 0x00000001;
	private static int STATE_OSK_OPENED = 0x00000002;

	@Override
	final void handleCommand(int command, Object info) {

		switch (command) {
		case 0: // enable

			if (state == -1) {
				state = 0;
				CipherDataInputStream.logInfo("ProcOsk STATE_COMMAND_ENABLE");
			}
			break;

		case -1: // disable

			state = -1;
			CipherDataInputStream.logInfo("ProcOsk STATE_COMMAND_DISABLE");

			break;

		case 400: // OSK start request

			// Start request makes no state check, so it also runs while disabled or already open
			// and moves state to waiting either way; the send result is ignored.
			CompanionUtilPacketOSKStartRequest oskStartRequest = new CompanionUtilPacketOSKStartRequest();

			// set before the send: the result can arrive before send returns
			state = STATE_START_RESULT_WAIT;

			packetSender.send(oskStartRequest.getByte());
			CipherDataInputStream.logInfo("ProcOsk packetOSKStartRequest send");

			break;

		case 401: // change string
			if (state != STATE_OSK_OPENED) {
				break;
			}

			// info must be the packet to send; a cast of any other type throws ClassCastException.
			CompanionUtilPacketOSKChangeStrings oskChangeStrings = (CompanionUtilPacketOSKChangeStrings) info;

			CipherDataInputStream.logInfo("COMMAND_CHANGE_STRING "
					+ oskChangeStrings);
			packetSender.send(oskChangeStrings.getByte());
			break;

		case 402: // OSK control

			if (state != STATE_OSK_OPENED) {
				break;
			}

			CompanionUtilPacketOSKControl oskControl = (CompanionUtilPacketOSKControl) info;

			packetSender.send(oskControl.getByte());
			CipherDataInputStream.logInfo("ProcOsk packetOSKControl send");

			// A sent control ends the session: state returns to 0, so 401 and 402 are dropped
			// until the next start result.
			state = 0;

			break;
		}

		return;
	}

	@Override
	final void handlePacket(CompanionUtilPacket packet) {

		CompanionUtilPacketOSKStartResult oskStartResult;
		CompanionUtilPacketOSKChangeStrings oskChangeStrings;
		CompanionUtilPacketOSKControl oskControl;

		switch (packet.getID()) {

		case 13: // OSK start result

			if (state != STATE_START_RESULT_WAIT) {
				CipherDataInputStream
						.logWarn("packetOSKStartResult recv, but state illegal["
								+ state + "]");
				break;
			}
			oskStartResult = (CompanionUtilPacketOSKStartResult) packet;

			CipherDataInputStream.logInfo("packetOSKStartResult"
					+ oskStartResult);
			state = STATE_OSK_OPENED;

			callbackDispatcher.oskStartResultCallback(oskStartResult);

			break;

		case 14: // OSK change strings

			if (state != STATE_OSK_OPENED) {
				CipherDataInputStream
						.logWarn("packetOSKChangeStrings recv, but state illegal["
								+ state + "]");
				break;
			}
			oskChangeStrings = (CompanionUtilPacketOSKChangeStrings) packet;

			CipherDataInputStream.logInfo("packetOSKChangeStrings"
					+ oskChangeStrings);
			callbackDispatcher.oskChangeStringsCallback(oskChangeStrings);

			break;

		case 16: // OSK control

			if (state != STATE_OSK_OPENED) {
				CipherDataInputStream
						.logWarn("packetOSKControl recv, but state illegal["
								+ state + "]");
				break;
			}
			oskControl = (CompanionUtilPacketOSKControl) packet;

			CipherDataInputStream.logInfo("packetOSKControl recv option ["
					+ oskControl.getOption() + "]");
			callbackDispatcher.oskControlCallback(oskControl);

			break;
		}

		return;
	}
}
