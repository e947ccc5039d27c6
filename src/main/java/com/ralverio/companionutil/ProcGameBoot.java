/*
 * Runs the game boot exchange as a small state machine on the inherited state: 0 is idle, 1 waits
 * for a boot result, and -1 is disabled. Commands 200 and 201 build or take a boot request, start
 * the wait and send it. A result packet with ID 11 or 37 reaches its callback only during the
 * wait, and the state then goes back to 0. If the socket closes during the wait, a result of 2051
 * is built and reported so the caller still hears back. Command 203 just drops the wait, with no
 * callback.
 */
package com.ralverio.companionutil;

import java.util.ArrayList;

public final class ProcGameBoot extends CompanionUtilHandler {
	/**
	 * Results that arrive while the state holds any value other than this are logged and dropped.
	 */
	private static int STATE_BOOT_RESULT_WAIT = 1;

	@Override
	final void handleCommand(int id, Object obj) {
		try {
			switch (id) {
			case -1: // disable
				state = -1;
				CipherDataInputStream.logInfo("ProcGameBoot STATE_COMMAND_DISABLE");
				break;
			case 0: // enable
				if (state == -1) {
					state = 0;
					CipherDataInputStream.logInfo("ProcGameBoot STATE_COMMAND_ENABLE");
				}
				break;
			case -2: // socket closed
				CipherDataInputStream.logInfo("ProcGameBoot COMMAND_SOCKET_CLOSE(" + state + ")");
				// Only a pending wait triggers the made-up result, so a close while idle or
				// disabled is only logged.
				if (state == STATE_BOOT_RESULT_WAIT) {
					callbackDispatcher.bootResultCallback(new CompanionUtilPacketBootResult(2051));
					state = 0;
				}
				break;
			case 203: // boot reset
				CipherDataInputStream.logInfo("ProcGameBoot COMMAND_GAME_BOOT_RESET(" + state + ")");
				// Clears the wait with no callback, so a result that arrives later is logged as
				// illegal and dropped.
				if (state == STATE_BOOT_RESULT_WAIT) {
					state = 0;
				}
				break;
			case 200:
				@SuppressWarnings("unchecked")
				ArrayList<String> bootArgs = (ArrayList<String>)obj;
				CompanionUtilPacketBootRequest packetBootRequest = new CompanionUtilPacketBootRequest(bootArgs);
				// The wait starts before the send, since the result can arrive before send returns.
				// Only a send result above 0 counts as sent; otherwise 2051 is reported at once and
				// state goes back to 0.
				state = STATE_BOOT_RESULT_WAIT;
				if (packetSender.send(packetBootRequest.getByte()) > 0) {
					CipherDataInputStream.logInfo("ProcGameBoot packetBootRequest send");
				} else {
					CipherDataInputStream.logWarn("ProcGameBoot packetBootRequest send fail");
					callbackDispatcher.bootResultCallback(new CompanionUtilPacketBootResult(2051));
					state = 0;
				}
				break;
			case 201:
				CompanionUtilPacketBootRequest2 packetBootRequest2 = (CompanionUtilPacketBootRequest2) obj;
				// waiting for the boot result
				state = STATE_BOOT_RESULT_WAIT;
				// Same pattern as command 200, but the object arrives already built and a failure
				// is reported through the second result callback.
				if (packetSender.send(packetBootRequest2.getByte()) > 0) {
					CipherDataInputStream.logInfo("ProcGameBoot packetBootRequest2 send");
				} else {
					CipherDataInputStream.logWarn("ProcGameBoot packetBootRequest2 send fail");
					callbackDispatcher.bootResult2Callback(new CompanionUtilPacketBootResult2(2051));
					state = 0;
				}
				break;
			case 204:
				CompanionUtilPacketBootDialogCancel2 packetBootDialogCancel2 = (CompanionUtilPacketBootDialogCancel2) obj;
				// Cancel leaves state unchanged, and a failed send is only logged.
				if (packetSender.send(packetBootDialogCancel2.getByte()) > 0) {
					CipherDataInputStream.logInfo("ProcGameBoot packetBootDialogControl send");
				} else {
					CipherDataInputStream.logWarn("ProcGameBoot packetBootDialogControl send fail");
				}
				break;
			default:
				break;
			}
		} catch (CompanionUtilPacketCreateException cupce) {
			// Only packet build errors are caught here; a ClassCastException from a wrong obj
			// still propagates to the caller.
			CipherDataInputStream.logWarn(cupce.getClass() + ":" + cupce.getMessage());
		}
	}

	@Override
	final void handlePacket(CompanionUtilPacket packet) {
		switch (packet.getID()) {
		case 11:
			// ID 11 goes to the same callback that command 200 uses on a failed send, and ID 37 to
			// the one command 201 uses; either one is accepted while state is 1.
			if (state == STATE_BOOT_RESULT_WAIT) {
				CompanionUtilPacketBootResult packetBootResult = (CompanionUtilPacketBootResult) packet;
				CipherDataInputStream.logInfo("packetBootResult recv[" + packetBootResult.getResult() + "]");
				callbackDispatcher.bootResultCallback(packetBootResult);
				state = 0;
			} else {
				CipherDataInputStream.logWarn("packetBootResult recv, but state illegal[" + state + "]");
			}
			break;
		case 37:
			if (state == STATE_BOOT_RESULT_WAIT) {
				CompanionUtilPacketBootResult2 packetBootResult2 = (CompanionUtilPacketBootResult2) packet;
				CipherDataInputStream.logInfo("packetBootResult2 recv[" + packetBootResult2.getResult() + "]");
				callbackDispatcher.bootResult2Callback(packetBootResult2);
				state = 0;
			} else {
				CipherDataInputStream.logWarn("packetBootResult2 recv, but state illegal[" + state + "]");
			}
			break;
		default:
			break;
		}
	}
}
