/*
 * On command 10 while enabled, builds a client status from the httpd and OSK stores and sends it.
 * Each server status packet (ID 18) stamps lastStatusTime and is passed to callbackDispatcher. The
 * session is closed when a command 10 finds the last stamp older than STATUS_TIMEOUT_MS, so the
 * timeout is checked only as often as command 10 arrives.
 */
package com.ralverio.companionutil;

public final class ServerStatusProcessor extends CompanionUtilHandler {

	private static int STATUS_TIMEOUT_MS = 60000;
    private long lastStatusTime = 0;
    
    public ServerStatusProcessor() {
	}

	@Override
	final void handleCommand(int command, Object info) {

		switch (command) {
		case 0: // enable

			if (state == -1) {
				state = 0;
				CipherDataInputStream.logInfo("ProcStatus STATE_COMMAND_ENABLE");
			}
			break;

		case -1: // disable

			state = -1;
			
			CipherDataInputStream.logInfo("ProcStatus STATE_COMMAND_DISABLE");
			break;

		case 10: // send client status

			// Client status is sent only in state 0.
			if (state != 0) {
				break;
			}

			CipherDataInputStream.logInfo("ProcStatus PacketClientStatus send");
			int status = CompanionUtilPacketClientStatus
					.generateStatus(CompanionUtilStoreHttpdStatus.getInstance()
							.isActive(), CompanionUtilStoreOskStatus
							.getInstance().isClientOskOpened());
			CompanionUtilPacketClientStatus clientStatus = new CompanionUtilPacketClientStatus(
					status);
			packetSender.send(clientStatus.getByte());
			
			//Check Server Status Timeout
            if (lastStatusTime == 0) {
            	lastStatusTime = System.currentTimeMillis();
            } else {
                // The first command 10 only starts the clock. Example: stamp at 1000 ms and
                // command at 62000 ms gives 61000 > 60000, so the session closes; at 61000 ms the
                // gap is exactly 60000 and nothing happens.
                if ((System.currentTimeMillis() - lastStatusTime) > STATUS_TIMEOUT_MS) { // 1 Min
                	CipherDataInputStream.logInfo("Server Status Timeout");
                	packetSender.closeSession(Thread.currentThread());
                }
            }

			break;
		}

		return;
	}

	@Override
	final void handlePacket(CompanionUtilPacket packet) {

		CompanionUtilPacketServerStatus status;

		switch (packet.getID()) {

		case 18: // server status

			status = (CompanionUtilPacketServerStatus) packet;
			lastStatusTime = System.currentTimeMillis();
			CipherDataInputStream.logInfo("procCommand recv, ID_SERVER_STATUS:"
					+ status.getStatus() + ":" + lastStatusTime);
			callbackDispatcher.serverStatusCallback(status);

			break;
		}

		return;
	}
}
