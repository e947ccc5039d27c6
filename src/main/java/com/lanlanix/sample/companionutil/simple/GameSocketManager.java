/*
 * Holds one TCP socket to a fixed port on the given address and offers blocking read and write on
 * it. connect() makes one sequence of attempts per object, retrying for up to 30 seconds. It is
 * synchronized, so the two GameSession threads that both call it share one result. read() and
 * write() return or do nothing when the streams are missing, and I/O errors are printed rather
 * than thrown.
 */
package com.lanlanix.sample.companionutil.simple;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class GameSocketManager {
    private final static String TAG = "GameSocketManager";

    private static final int SOCKET_SERVER_PORT = 12100;

    /**
     * Given in seconds; connect() multiplies it by 1000 to compare it with elapsed milliseconds,
     * giving 30000 ms.
     */
    private static final int SOCKET_CONNECT_TIMEOUT = 30;

    private Socket mSocket = null;
    private String mAddress;
    private int mPort;
    /**
     * Set on the first connect() and never reset, so later calls only report whether mSocket
     * exists.
     */
    private boolean isConnectCalled = false;

    private InputStream mInputStream = null;
    private OutputStream mOutputStream = null;

    GameSocketManager(String address) {
        LogUtil.d(TAG, "GameSocketManager create");
        mAddress = address;
        mPort = SOCKET_SERVER_PORT;
        isConnectCalled = false;
    }

    boolean connect() {
        synchronized (this) {
            if (isConnectCalled) {
                if(mSocket == null) {
                    LogUtil.d(TAG, "GameSocketManager connect already called result = false");
                    return false;
                }
                LogUtil.d(TAG, "GameSocketManager connect already called result = true");
                return true;
            }

            // The pause between attempts, in milliseconds.
            int connect_retry_interval_ms = 1;
            isConnectCalled = true;
            LogUtil.d(TAG, "GameSocketManager connect start");
            SocketAddress socketAddress = new InetSocketAddress(mAddress, mPort);
            long connect_start_ms = System.currentTimeMillis();
            while(true){
                try {
                    LogUtil.d(TAG, "socket.connect start");
                    mSocket = new Socket();
                    // Each attempt waits up to 5000 ms. A refusal or timeout throws IOException
                    // and goes to the retry below.
                    mSocket.connect(socketAddress, 5000);
                    mSocket.setTcpNoDelay(true);
                    LogUtil.d(TAG, "socket.connect done");
                    mSocket.setSendBufferSize(32768);
                    mInputStream = mSocket.getInputStream();
                    mOutputStream = mSocket.getOutputStream();
                    return true;
                }
                catch (IOException ignored) {
                    long elapsed_time_ms = System.currentTimeMillis() - connect_start_ms;
                    // Example: an attempt that fails 12 seconds in is retried after 1 ms. Once
                    // 30000 ms have passed, the loop gives up.
                    if (elapsed_time_ms < SOCKET_CONNECT_TIMEOUT*1000) {
                        try {
                            LogUtil.d(TAG, "socket.connect retry");
                            Thread.sleep(connect_retry_interval_ms);
                            continue;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    LogUtil.d(TAG, "can not connect socket");
                    break;
                }
            }

            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A null socket makes isAlive() return false and makes later connect() calls return
            // false.
            mSocket = null;
            return false;
        }
    }

    /**
     * Reads into the buffer from the offset on. Returns bytes read, or -1 on end of stream, missing
     * stream or IOException.
     */
    public int read(byte[] receiveBuffer, int offset) {
        if(mInputStream == null) {
            return -1;
        }
        try {
            return mInputStream.read(receiveBuffer, offset, receiveBuffer.length - offset);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Errors are printed, not thrown, so the caller cannot tell a failed write from a successful
     * one. When there is no stream, the data is dropped.
     */
    public void write(byte[] dataSend) {
        if(mOutputStream == null) {
            return;
        }
        try {
            mSocket.setTcpNoDelay(true);
            mOutputStream.write(dataSend);
            mOutputStream.flush();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reflects only the local socket's state; nothing is sent to the peer.
     */
    boolean isAlive() {
        LogUtil.d(TAG, "GameSocketManager isAlive");
        if (mSocket == null) {
            LogUtil.d(TAG, "isSocketAlive socket null");
            return false;
        }

        if (mSocket.isClosed()) {
            LogUtil.d(TAG, "isSocketAlive socket closed");
            return false;
        }
        if (mSocket.isConnected()) {
            LogUtil.d(TAG, "isSocketAlive connected");
        } else {
            LogUtil.d(TAG, "isSocketAlive not connected");
            return false;
        }
        return true;
    }

    /**
     * Closing an already closed socket has no effect, which lets GameSession call this from
     * several paths.
     */
    void close() {
        LogUtil.d(TAG, "GameSocketManager close");
        try {
            if (mSocket != null) {
                mSocket.close();
                LogUtil.d(TAG, "### soket close. ### ");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
