/*
 * Sends a UDP wake request to a console in standby, repeating once a second on a background thread
 * until stopWakeup. The loop keeps going only while mThread still refers to its own thread, so
 * stopWakeup, which clears the field and interrupts, ends it either at the next check or by
 * breaking the sleep.
 */
package com.ralverio.companionutil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.Charset;

/**
 * スタンバイ中の本体に起動要求を送る。stopWakeup まで1秒ごとに UDP で
 * "wakeup" 行とアカウントIDの行（"account-id:"）を本体の待ち受けポートへ送る。
 */
class CompanionUtilWakeup {
    private static final int INTERVAL_MILLIS = 1000;

    private final String mIpAddress;
    private final int mPort;
    private final String mAccountId;
    /**
     * Volatile so the sending thread sees the null written by stopWakeup without taking the lock.
     */
    private volatile Thread mThread;

    CompanionUtilWakeup(String ipAddress, int port, String accountId) {
        mIpAddress = ipAddress;
        mPort = port;
        mAccountId = accountId;
    }

    synchronized void startWakeup() {
        // A second start while a thread is running is ignored; after stopWakeup a new thread can
        // be started.
        if (mThread != null) {
            return;
        }
        mThread = new Thread("CompanionUtilWakeup") {
            @Override
            public void run() {
                // The message is encoded once as UTF-8, and the same packet is resent on each
                // pass.
                byte[] message = ("wakeup\naccount-id:" + mAccountId + "\n").getBytes(Charset.forName("UTF-8"));
                DatagramSocket socket = null;
                try {
                    socket = new DatagramSocket();
                    DatagramPacket packet = new DatagramPacket(message, message.length,
                            InetAddress.getByName(mIpAddress), mPort);
                    while (mThread == this) {
                        socket.send(packet);
                        CipherDataInputStream.logDebug("Send Wakeup");
                        Thread.sleep(INTERVAL_MILLIS);
                    }
                } catch (Exception e) {
                    // An interrupt during sleep ends up here, as does a host name that cannot be
                    // resolved; either way sending stops and the finally block closes the socket.
                    CipherDataInputStream.logDebug("Wakeup Exception[" + e.getClass() + "]");
                } finally {
                    if (socket != null) {
                        socket.close();
                    }
                }
            }
        };
        mThread.start();
    }

    synchronized void stopWakeup() {
        // The field is cleared before the interrupt, so the loop's check fails even if the
        // interrupt lands outside the sleep.
        Thread thread = mThread;
        mThread = null;
        if (thread != null) {
            thread.interrupt();
        }
    }
}
