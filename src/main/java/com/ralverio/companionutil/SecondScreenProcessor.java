/*
 * Passes httpd status packets (ID 22) from the server to callbackDispatcher. The enable and
 * disable commands set the inherited state to 0 or -1, which packet handling does not check.
 */
package com.ralverio.companionutil;

public final class SecondScreenProcessor extends CompanionUtilHandler {

	@Override
	final void handleCommand(int command, Object info) {

		switch (command) {
		case 0: // enable

			// Enable changes state only from -1; from any other value it does nothing.
			if (state == -1) {
				state = 0;
				CipherDataInputStream.logInfo("ProcSecondScreen STATE_COMMAND_ENABLE");
			}
			break;

		case -1: // disable

			state = -1;

			CipherDataInputStream.logInfo("ProcSecondScreen STATE_COMMAND_DISABLE");
			break;
		}

		return;
	}

	@Override
	final void handlePacket(CompanionUtilPacket packet) {

		CompanionUtilPacketHttpdStatus httpdStatus;

		switch (packet.getID()) {

		case 22: // httpd status

			httpdStatus = (CompanionUtilPacketHttpdStatus) packet;

			CipherDataInputStream.logInfo("packetHttpdStatus recv["
					+ httpdStatus + "]");

			callbackDispatcher.httpdStatusCallback(httpdStatus);

			break;
		}

		return;
	}
}
