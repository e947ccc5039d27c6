/*
 * Sends remote-control status packets from the app (command 500, packet taken from info) to the
 * server, and passes screen status packets (ID 24) to callbackDispatcher. Enable and disable only
 * change and log the inherited state, and neither the send nor the screen-status case checks it.
 */
package com.ralverio.companionutil;

public final class RemoteControlProcessor extends CompanionUtilHandler {

	@Override
	final void handleCommand(int command, Object info) {

		CompanionUtilPacketRemoteControlStatus packetStatus;

		switch (command) {
		case 0: // enable

			if (state == -1) {
				state = 0;
				CipherDataInputStream
						.logInfo("ProcRemoteControl STATE_COMMAND_ENABLE");
			}
			break;

		case -1: // disable

			state = -1;

			CipherDataInputStream
					.logInfo("ProcRemoteControl STATE_COMMAND_DISABLE");
			break;

		case 500: // remote control status

			packetStatus = (CompanionUtilPacketRemoteControlStatus) info;

			// info must be a CompanionUtilPacketRemoteControlStatus; the send result is not
			// checked.
			packetSender.send(packetStatus.getByte());

			CipherDataInputStream
					.logInfo("ProcRemoteControl packetRemoteControlStatus send");

			break;
		}

		return;
	}

	@Override
	final void handlePacket(CompanionUtilPacket packet) {

		CompanionUtilPacketScreenStatus screenStatus;

		switch (packet.getID()) {

		case 24: // screen status

			screenStatus = (CompanionUtilPacketScreenStatus) packet;
			CipherDataInputStream.logInfo("packetScreenStatus recv["
					+ screenStatus + "]");
			callbackDispatcher.screenStatusCallback(screenStatus);

			break;
		}

		return;
	}
}
