/*
 * Counts seconds on a daemon timer between start and stop, and logs a warning naming the host and
 * port once the count reaches 25. Because the timer is a daemon, it never keeps the process alive.
 */
package com.ralverio.companionutil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 本体への接続中の経過を監視する。start から stop まで本体（host:port）の応答待ちを
 * 1秒ごとに数え、接続の試行期間（25秒）を超えた場合はログに残す。
 */
final class ServerStatusTimer {
    private static final long PERIOD_MILLIS = 1000L;
    private static final int TIMEOUT_SECONDS = 25;

    private final String mHost;
    private final int mPort;
    private Timer mTimer;

    ServerStatusTimer(String host, int port) {
        mHost = host;
        mPort = port;
    }

    synchronized void start() {
        // A repeated start is ignored; after stop, a new start gets a fresh task that counts from
        // zero.
        if (mTimer != null) {
            return;
        }
        mTimer = new Timer("ServerStatusTimer", true);
        mTimer.schedule(new TimerTask() {
            private int mSeconds = 0;

            @Override
            public void run() {
                // The warning is logged only on the 25th tick, 25 seconds after start, and never
                // again after that.
                if (++mSeconds == TIMEOUT_SECONDS) {
                    CipherDataInputStream.logWarn("Server Status Timeout " + mHost + ":" + mPort);
                }
            }
        }, PERIOD_MILLIS, PERIOD_MILLIS);
    }

    synchronized void stop() {
        if (mTimer != null) {
            // cancel discards the task, and resetting the field lets start run again.
            mTimer.cancel();
            mTimer = null;
        }
    }
}
