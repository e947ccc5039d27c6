/*
 * Sends a standby request and waits for its result, with an optional timeout. Command 600 sets the
 * waiting state, sends the request and starts a one-shot Timer if the send succeeds. The result
 * packet, the timer, a socket close or a reset each end the wait. The result packet is passed on
 * as is, a timeout reports 2050, and a failed send or closed socket reports 2051; a reset reports
 * nothing.
 */
package com.ralverio.companionutil;

import java.util.Timer;
import java.util.TimerTask;

public final class StandbyProcessor extends CompanionUtilHandler {

	private static int STATE_STANDBY_RESULT_WAIT = 0x00000001;

	private Timer standbyTimer;
	/**
	 * Runs on the Timer's thread and acts only if the wait is still open, since an earlier result
	 * or reset has already moved state back to 0.
	 */
	private TimerTask standbyTimerTask = new TimerTask() {
		@Override
		public void run() {

			CipherDataInputStream.logWarn("packetStandbyResult standbyTimer is up.["
					+ state + "]");
			// Cancelling from inside the task lets this Timer's thread end once the run returns.
			cancelStandbyTimer();
			if (state == STATE_STANDBY_RESULT_WAIT) {
				state = 0;
				
				CompanionUtilPacketStandbyResult standbyResult = new CompanionUtilPacketStandbyResult(
						2050);
				callbackDispatcher.standbyResultCallback(standbyResult);
			}
		}
	};

	/**
	 * コンストラクタ
	 */
	public StandbyProcessor() {

	}

	/**
	 * タイマー開始
	 */
	private void startStandbyTimer(long timeout) { // timeout (ms)

		try {
			cancelStandbyTimer();

			// A previous timer is always cancelled first; a timeout of 0 or less starts none, so
			// the wait then lasts until a result, reset or socket close.
			if (timeout <= 0) {
				return;
			}

			// A fresh Timer per request, since a cancelled Timer cannot schedule again.
			standbyTimer = new Timer();
			// a TimerTask can be scheduled only once, so wrap it for every request
			standbyTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					standbyTimerTask.run();
				}
			}, timeout);
		} catch (Exception e) {
		}

	}

	/**
	 * タイマー終了
	 */
	private void cancelStandbyTimer() {
		try {
			if (standbyTimer != null) {
				standbyTimer.cancel();
			}
		} catch (Exception e) {
		}
		// Nulled even if cancel throws, so the next start always creates a new Timer.
		standbyTimer = null;
	}

	@Override
	final void handleCommand(int command, Object info) {

		switch (command) {
		case 0: // enable

			if (state == -1) {
				state = 0;
				CipherDataInputStream.logInfo("ProcStandby STATE_COMMAND_ENABLE");
			}
			break;

		case -1: // disable

			cancelStandbyTimer();
			state = -1;
			CipherDataInputStream.logInfo("ProcStandby STATE_COMMAND_DISABLE");
			break;

		case -2: // socket closed

			CipherDataInputStream.logInfo("ProcStandby COMMAND_SOCKET_CLOSE("
					+ state + ")");
			cancelStandbyTimer();
			if (state == STATE_STANDBY_RESULT_WAIT) {
				
				callbackDispatcher
						.standbyResultCallback(new CompanionUtilPacketStandbyResult(
								2051));
				state = 0;
			}
			break;

		case 600: // standby request

			CompanionUtilPacketStandbyRequest standbyRequest = new CompanionUtilPacketStandbyRequest();

			// set before the send: the result can arrive before send returns
			state = STATE_STANDBY_RESULT_WAIT;
			int send = packetSender.send(standbyRequest.getByte());
			if (send > 0) {
				CipherDataInputStream.logInfo("ProcStandby packetStandbyRequest send");

				// info must be a non-null Long; it is unboxed only after a successful send.
				long timeout = (Long) info;
				startStandbyTimer(timeout);
			} else {
				CipherDataInputStream.logWarn("ProcStandby packetStandbyRequest send fail");
				
				callbackDispatcher
						.standbyResultCallback(new CompanionUtilPacketStandbyResult(
								2051));
				state = 0;
			}
			break;

		case 601: // standby reset

			CipherDataInputStream.logInfo("ProcStandby COMMAND_STANDBY_RESET("
					+ state + ")");
			cancelStandbyTimer();
			// Reset ends a pending wait without any callback.
			if (state == STATE_STANDBY_RESULT_WAIT) {
				state = 0;
			}
			break;
		}

		return;
	}

	@Override
	final void handlePacket(CompanionUtilPacket packet) {

		switch (packet.getID()) {

		case 27: // standby result

			// The timer is cancelled even when the packet is then dropped for an unexpected state.
			cancelStandbyTimer();
			if (state != STATE_STANDBY_RESULT_WAIT) {
				CipherDataInputStream
						.logWarn("packetStandbyResult recv, but state illegal["
								+ state + "]");
				break;
			}

			CompanionUtilPacketStandbyResult standbyResult = (CompanionUtilPacketStandbyResult) packet;

			CipherDataInputStream.logInfo("packetStandbyResult recv["
					+ standbyResult.getResult() + "]");
			callbackDispatcher.standbyResultCallback(standbyResult);
			state = 0;

			break;
		}

		return;
	}
}
