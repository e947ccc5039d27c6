package com.ralverio.companionutil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

/**
 * Manages the client socket of a session and its cipher streams.
 * Only one thread at a time can run connect.
 */
public final class SocketManager {
    private static final int CONNECT_RETRY_COUNT = 5;
    private static final int RETRY_DELAY_SECONDS = 1;
    private static final int SOCKET_TIMEOUT_SECONDS = 5;
    private static int THREAD_POOL_SIZE = 4;

    private Socket socket = null;
    private String host;
    private int port;
    private boolean connectCalled = false;

    private ServerStatusTimer serverStatusTimer;

    ArrayList<CompanionUtilHandler> sessionListeners;
    private ArrayList<Thread> threads = null;
    private CipherDataInputStream reader = null;
    private CipherDataOutputStream writer = null;
    private byte[] writeKey;
    private byte[] writeIv;
    private byte[] readKey;
    private byte[] readIv;
    private ICompanionUtilSessionCallback callback;
    private BooleanFlag socketState;
    private CompanionUtilDebugSetting debugSetting;

    /**
     * Client socket constructor.
     *
     * @param host The host to use.
     * @param port The port to use.
     */
    SocketManager(final String host, final int port) {
        this.host = host;
        this.port = port;
        this.writeKey = null;
        this.writeIv = null;
        this.readKey = null;
        this.readIv = null;
        connectCalled = false;
        serverStatusTimer = new ServerStatusTimer(host, 987);
        serverStatusTimer.start();
    }

    /**
     * Stop socket.
     */
    final void closeSession(Thread thread) {
        // Logs every frame of the current stack so the log shows which path asked for the close;
        // this runs even when the close below returns early.
        StackTraceElement[] stackTraces = (new Throwable()).getStackTrace();
        for (StackTraceElement stackTrace : stackTraces) {
            // trace the caller
            CipherDataInputStream.logDebug("  " + stackTrace.getClassName() + "#" + stackTrace.getMethodName() + "(" + stackTrace.getLineNumber() + ")");
        }
        // The shared flag must be set through setSocketState before any close can run.
        if (socketState == null) {
            CipherDataInputStream.logDebug("SocketManager not ready");
            return;
        }
        // Only a caller for which trySetTrue returns true goes on to close; a false result ends
        // the call here.
        if (!socketState.trySetTrue()) {
            return;
        }
        CipherDataInputStream.logInfo("SocketManager close start.");
        // socket is null when connect was never called or all its attempts failed, since connect
        // nulls it after the last one.
        if (socket == null) {
            CipherDataInputStream.logDebug("SocketManager close already called");
            return;
        }
        // interrupt thread
        for (Thread t : threads) {
            if (t != thread) {
            	CipherDataInputStream.logDebug("thread.interrupt():" + t.getName());
                t.interrupt();
            }
        }
        // close socket
        try {
            if (socket != null) {
                socket.close();
                CipherDataInputStream.logInfo("socket close");
            }
        } catch (IOException e) {
            CipherDataInputStream.logError(e.getClass() + ":" + e.getMessage());
        }
        // thread join
        for (Thread t : threads) {
            if (t != thread) {
                try {
                	CipherDataInputStream.logDebug("thread.join():" + t.getName());
                    t.join();
                } catch (final InterruptedException e) {
                    CipherDataInputStream.logError("stopSession InterruptedException = " + e.getMessage());
                }
            }
        }
        // Send disconnect to all listener.
        for (final CompanionUtilHandler listener : sessionListeners) {
            listener.handleCommand(-2, null);
        }
        // The callback must have been set; it runs only after every other worker has ended.
        callback.socketCloseCallback();
        CipherDataInputStream.logInfo("SocketManager close end.");
    }

    /**
     * Passes the current thread so closeSession neither interrupts nor joins the thread it runs
     * on.
     */
    final void onStatusTimeout() {
        CipherDataInputStream.logInfo("Server Status Timeout");
        closeSession(Thread.currentThread());
    }

    final void setCallback(ICompanionUtilSessionCallback callback) {
        this.callback = callback;
    }

    final void setSessionListeners(ArrayList<CompanionUtilHandler> sessionListeners) {
        this.sessionListeners = sessionListeners;
    }

    final void setThreads(ArrayList<Thread> threads) {
        this.threads = threads;
    }

    final void setSocketState(BooleanFlag socketState) {
        this.socketState = socketState;
    }

    final void setDebugSetting(CompanionUtilDebugSetting debugSetting) {
        this.debugSetting = debugSetting;
    }

    /**
     * The writer exists only after a successful connect; before that this throws
     * NullPointerException. Init failures are only logged, so the caller gets no sign of them.
     */
    final void setWriteKeys(byte[] writeIv, byte[] writeKey) {
        this.writeKey = writeKey;
        this.writeIv = writeIv;
        try {
            writer.init(this.writeIv, this.writeKey);
        } catch (CompanionUtilCipherProcException e) {
            CipherDataInputStream.logError(e.getClass() + ":" + e.getMessage());
        }
    }

    final void setReadKeys(byte[] readIv, byte[] readKey) {
        this.readKey = readKey;
        this.readIv = readIv;
        try {
            reader.init(this.readIv, this.readKey);
        } catch (CompanionUtilCipherProcException e) {
            CipherDataInputStream.logError(e.getClass() + ":" + e.getMessage());
        }
    }

    /**
     * Encryption stays on unless a debug setting is present, in debug mode and has encryption off;
     * all three are needed to turn it off.
     */
    final void setEncryptMode(boolean isEncrypt) {
        CipherDataInputStream.logInfo("SocketManager setEncryptMode[" + true + "]");
        if (debugSetting == null || !debugSetting.isDebug() || debugSetting.isEncrypt()) {
            reader.setEncryptMode(true);
            writer.setEncryptMode(true);
        } else {
            reader.setEncryptMode(false);
            writer.setEncryptMode(false);
            CipherDataInputStream.logWarn("EncryptMode Force off");
        }
    }

    /**
     * Establishing a connection.
     *
     * @return true if the socket is connected, false otherwise.
     */
    final boolean connect() {
        // The whole attempt runs under this lock, so a second caller waits and then sees
        // connectCalled.
        synchronized (this) {
            // Connects at most once per instance; later calls report the first result, true while
            // the socket is kept and false once it is null.
            if (connectCalled) {
                if (socket == null) {
                    CipherDataInputStream.logDebug("SocketManager connect already called result = false");
                    return false;
                }
                CipherDataInputStream.logDebug("SocketManager connect already called result = true");
                return true;
            }
            connectCalled = true;
            CipherDataInputStream.logInfo("SocketManager connect start");
            final long startTime = System.currentTimeMillis();
            long endTime = startTime;
            int count = 0;
            // Stops after 5 attempts or once 25 s have passed, but an attempt started before 25 s
            // runs to the end. With five 5 s timeouts and 1 s waits: 0-5, 6-11, 12-17, 18-23,
            // 24-29 s.
            while (25000L > (endTime - startTime) && CONNECT_RETRY_COUNT >= ++count) {
                try {
                    // endTime changes only after a failed attempt, so the first attempt starts at
                    // once.
                    if (startTime != endTime) {
                        // Wait before retrying.
                        Thread.sleep(1000L);
                    }
                    socket = new Socket();
                    final InetSocketAddress addr = new InetSocketAddress(host, port);
                    String errorMessage = "can not connect socket (IOException)"; // Undefined failure cause
                    try {
                        socket.connect(addr, SOCKET_TIMEOUT_SECONDS * 1000);
                        CipherDataInputStream.logInfo("socket.connect done");
                        reader = new CipherDataInputStream(socket.getInputStream());
                        writer = new CipherDataOutputStream(socket.getOutputStream());
                        // The status timer is stopped on success and also after the last failed
                        // attempt.
                        serverStatusTimer.stop();
                        return true;
                    } catch (final SocketTimeoutException e) {
                        errorMessage = "connect timeout";
                    } catch (final IOException e) {
                    	// keep the default error message
                    }
                    CipherDataInputStream.logError(errorMessage);
                    try {
                        // Each failed attempt closes its own socket before a new one is made.
                        socket.close();
                    } catch (final IOException e) {
                        CipherDataInputStream.logError("socket.close (IOException)");
                    }

                    endTime = System.currentTimeMillis();
                } catch (final InterruptedException e) {
                    CipherDataInputStream.logInfo("SOCKET_CONNECT_RETRY SLEEP Interrupted)");
                    break;
                }
            }
            // null is the failed state that later connect, close and isAlive calls test.
            socket = null;
            serverStatusTimer.stop();
            return false;
        }
    }
    /**
     * Sleeps for one second; the argument is not used.
     *
     * @throws InterruptedException cancelled
     */
    private static void sleep(final long milliSeconds) throws InterruptedException {
        Thread.sleep(1000L);
    }

    /**
     * judgment socket is alive.
     *
     * @return true:alive false:die
     */
    final boolean isAlive() {
    	CipherDataInputStream.logDebug("SocketManager isAlive");
        // null means connect was never called or failed.
        if (socket == null) {
        	CipherDataInputStream.logDebug("isSocketAlive socket null");
            return false;
        }
        // Disconnected socket
        if(socket.isClosed()) {
        	CipherDataInputStream.logDebug("isSocketAlive socket closed");
        	return false;
        }
        if(socket.isConnected()) {
        	CipherDataInputStream.logDebug("isSocketAlive connected");
        	return true;
        }
        CipherDataInputStream.logDebug("isSocketAlive not connected");
    	return false;
    }

    final void shutdownOutput() {
    	StackTraceElement[] stackTraces = (new Throwable()).getStackTrace();
        for (StackTraceElement stackTrace : stackTraces) {
        	// trace the caller
        	CipherDataInputStream.logDebug("  " + stackTrace.getClassName() + "#" + stackTrace.getMethodName() + "(" + stackTrace.getLineNumber() + ")");
        }
    	if (socketState == null) {
            CipherDataInputStream.logDebug("SocketManager not ready");
            return;
        }
        // No half-close once close has begun; shutdownOutput closes only the sending side and
        // reading goes on.
        if (socketState.isTrue()) {
            CipherDataInputStream.logDebug("SocketManager already close");
            return;
        }
        try {
            if (socket != null) {
                // A second shutdownOutput throws, so the state is checked first.
                if(!socket.isOutputShutdown()) {
                    socket.shutdownOutput();
                    CipherDataInputStream.logInfo("socket shutdownOutput");
                }
            }
        } catch (IOException e) {
            CipherDataInputStream.logError(e.getClass() + ":" + e.getMessage());
        }
    }

    /**
     * Send the data to the server using the socket.
     *
     * @param sendPayload the data to send.
     * @return the result of the write, or -1 on error.
     */
    final int send(final byte[] sendPayload) {
        try {
            // Every failure, including a null writer before connect, is logged and turned into -1.
            return writer.writeEncrypted(sendPayload);
        } catch (final IOException e) {
            CipherDataInputStream.logError(e.getClass() + ":" + e.getMessage());
        } catch (CompanionUtilCipherProcException e) {
            CipherDataInputStream.logError(e.getClass() + ":" + e.getMessage());
        } catch (Exception e) {
            CipherDataInputStream.logError(e.getClass() + ":" + e.getMessage());
        }
        return -1;
    }

    /**
     * Receive the data by the socket from the server.
     *
     * @param frame The frame buffer to receive into.
     * @return the result of the read, or -1 on error.
     */
    final int read(final byte[] frame) {
        try {
            // Every failure, including a null reader before connect, is logged and turned into -1.
            return reader.read(frame);
        } catch (final CompanionUtilCipherProcException e) {
            CipherDataInputStream.logError(e.getClass() + ":" + e.getMessage());
        } catch (final IOException e) {
            CipherDataInputStream.logError(e.getClass() + ":" + e.getMessage());
        } catch(final Exception e) {
            CipherDataInputStream.logError(e.getClass() + ":" + e.getMessage());
        }
        return -1;
    }
}
