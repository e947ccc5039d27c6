/*
 * Runs one client session over a SocketManager with four threads that share two queues and the
 * runState flag. Callers post numbered commands onto commandQueue, and CommandThread hands each
 * one to every handler, adding socket steps for stop and standby. DispatcherThread reads raw
 * packets, builds a packet object for each known id and puts it on packetQueue, from which
 * SendThread hands each packet to every handler. PollingThread queues a client status command
 * every ten seconds. Debug settings are only loaded if setCallback was called before startSession.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class CompanionUtilSession
{
    /**
     * Started by startSession. It starts the other three threads itself through
     * startSessionInternal, then serves commandQueue until runState turns true (the socket is
     * closing) or it is interrupted.
     */
    final class CommandThread extends Thread
    {
        /**
         * Captures the enclosing session once so the run loop reaches its queue, handlers and
         * socket through one field; the other three threads do the same.
         */
        private CompanionUtilSession session;

        private CommandThread()
        {
            super();
            session = CompanionUtilSession.this;
        }

        @Override
        public final void run()
        {
            CipherDataInputStream.logInfo("CommandThread start");
            try
            {
                // This runs on the command thread, so the other three threads are started from
                // here, after this thread is already running; startSession never starts them
                // directly.
                session.startSessionInternal();
                while (session.runState.isFalse())
                {
                    // Blocks until a command arrives; an interrupt while waiting ends the loop
                    // through the InterruptedException handler below.
                    CompanionUtilCommand command = session.commandQueue.take();
                    int id = command.getId();
                    Object object = command.getObject();

                    CipherDataInputStream.logDebug("CommandThread take command[" + id + "]");
                    // Every handler sees every command, in the order they were added in the
                    // constructor; the switch below then adds steps for just two ids.
                    for (CompanionUtilHandler handler : session.handlers)
                    {
                        handler.handleCommand(id, object);
                    }

                    switch (id)
                    {
                        // On stop, a live socket has its output shut down and gets 200 ms before
                        // closeSession is called. The loop still goes on for as long as runState
                        // stays false.
                        case 301:
                            if (session.socket.isAlive())
                            {
                                session.socket.shutdownOutput();
                                sleep(200);
                            }
                            session.socket.closeSession(this);
                            break;
                        // standbyRequest boxes its long, so a call with 30 arrives here as Long 30
                        // and pauses this thread 500 ms before the next command is taken; 0 or a
                        // negative value skips the pause.
                        case 600:
                            if (object != null
                                    && object instanceof Long
                                    && (Long) object > 0)
                            {
                                sleep(500);
                            }
                            break;
                    }
                }
            }
            catch (InterruptedException e)
            {
                CipherDataInputStream.logInfo("CommandThread InterruptedException = " + e.getMessage());
            }
            catch (Exception e)
            {
                CipherDataInputStream.logWarn("CommandThread "
                        + e.getClass()
                        + " = "
                        + e.getMessage());
            }
            // Reached after the loop, after an interrupt and after any other exception, so each
            // exit of this thread asks the socket to close the session.
            session.socket.closeSession(this);
        }
    }

    final class PollingThread extends Thread
    {
        /**
         * Ten seconds between status commands; the first one is queued as soon as the thread
         * starts, before the first sleep.
         */
        private static final int POLLING_INTERVAL_MS = 10000;

        private CompanionUtilSession session;

        private PollingThread()
        {
            super();
            session = CompanionUtilSession.this;
        }

        @Override
        public final void run()
        {
            while (session.runState.isFalse())
            {
                try
                {
                    // Only queues command 10; the command thread does the work through its
                    // handlers, so this thread does not use the socket.
                    session.sendClientStatus();
                    sleep(POLLING_INTERVAL_MS);
                }
                catch (InterruptedException e)
                {
                    CipherDataInputStream.logInfo("PolingThread Exception = " + e + "[" + e.getMessage() + "]");
                    // An interrupt during the sleep ends polling; one during the put is already
                    // caught and logged inside sendClientStatus and does not reach here.
                    break;
                }
            }
        }
    }

    final class DispatcherThread extends Thread
    {
        private CompanionUtilSession session;

        private DispatcherThread()
        {
            super();
            session = CompanionUtilSession.this;
        }

        @Override
        public final void run()
        {
            CipherDataInputStream.logInfo("start DispatcherThread");

            // One receive buffer of BUFFER_SIZE is reused for every read, so each packet must be
            // copied out before it is queued.
            final byte[] buffer = new byte[BUFFER_SIZE];

            // A failed connect is reported to the callback as a login result, and this thread
            // closes the session and ends without entering the receive loop.
            if (!session.socket.connect())
            {
                session.callback.loginResultCallback(new CompanionUtilPacketLoginResult(
                    2050, 0));
                session.socket.closeSession(this);
                return;
            }

            while (session.runState.isFalse())
            {
                try
                {
                    int recvLen = session.socket.read(buffer);
                    // A negative length ends reading and so ends this thread.
                    if (recvLen < 0)
                    {
                        break;
                    }

                    CipherDataInputStream.logInfo("Recv: packet any");

                    // A read shorter than the packet header also ends the loop rather than waiting
                    // for the rest of it.
                    if (recvLen < CompanionUtilPacket.HEADER_SIZE)
                    {
                        break;
                    }

                    ByteBuffer packetBuff = null;
                    // Each packet gets its own buffer of exactly recvLen bytes, so later reads
                    // into buffer cannot change a packet still waiting in packetQueue. After the
                    // put its position sits at the end; the id read below uses an absolute index
                    // and does not depend on it.
                    packetBuff = ByteBuffer.allocate(recvLen);
                    packetBuff.put(ByteBuffer.wrap(buffer, 0, recvLen));
                    // Set after the copy; it only affects how multi-byte values are read, such as
                    // the id read next.
                    packetBuff.order(ByteOrder.LITTLE_ENDIAN);

                    // packet id sits at offset 4 of the header
                    int packetId = packetBuff.getInt(4);

                    CompanionUtilPacket packet = null;
                    // Each known id gets its own packet type. Ids 3 and 9 are only logged, and any
                    // other id falls to default, so in these cases packet stays null and nothing
                    // is queued.
                    switch (packetId)
                    {
                        case 11:
                            CipherDataInputStream.logInfo("Recv: packet BootResult");
                            packet = new CompanionUtilPacketBootResult(packetBuff);
                            break;
                        case 7:
                            CipherDataInputStream.logInfo("Recv: packet LoginResult");
                            packet = new CompanionUtilPacketLoginResult(packetBuff);
                            break;
                        case 18:
                            CipherDataInputStream.logInfo("Recv: packet ServerStatus");
                            packet = new CompanionUtilPacketServerStatus(packetBuff);
                            break;
                        case 22:
                            CipherDataInputStream.logInfo("Recv: packet HttpdStatus");
                            packet = new CompanionUtilPacketHttpdStatus(packetBuff);
                            break;
                        case 27:
                            CipherDataInputStream.logInfo("Recv: packet StandbyResult");
                            packet = new CompanionUtilPacketStandbyResult(packetBuff);
                            break;
                        case 1868784496:
                            CipherDataInputStream.logInfo("Recv: packet shello");
                            packet = new CompanionUtilPacketSHello(packetBuff);
                            break;
                        case 24:
                            CipherDataInputStream.logInfo("Recv: packet ScreenStatus");
                            packet = new CompanionUtilPacketScreenStatus(packetBuff);
                            break;
                        case 13:
                            CipherDataInputStream.logInfo("Recv: packet PacketOSKStartResult");
                            packet = new CompanionUtilPacketOSKStartResult(packetBuff);
                            break;
                        case 14:
                            CipherDataInputStream.logInfo("Recv: packet PacketOSKChangeStrings");
                            packet = new CompanionUtilPacketOSKChangeStrings(packetBuff);
                            break;
                        case 16:
                            CipherDataInputStream.logInfo("Recv: packet OSKControl");
                            packet = new CompanionUtilPacketOSKControl(packetBuff);
                            break;
                        case 37:
                            CipherDataInputStream.logInfo("Recv: packet BootResult2");
                            packet = new CompanionUtilPacketBootResult2(packetBuff);
                            break;
                        case 35:
                            CipherDataInputStream.logInfo("Recv: packet LogoutResult");
                            packet = new CompanionUtilPacketLogoutResult(packetBuff);
                            break;
                        case 3:
                            CipherDataInputStream.logWarn("Recv: packet BufferSizeResult");
                            break;
                        case 43:
                            CipherDataInputStream.logInfo("Recv: packet CommentViewerStartResult");
                            packet = new CompanionUtilPacketCommentViewerStartResult(packetBuff);
                            break;
                        case 48:
                            CipherDataInputStream.logInfo("Recv: packet CommentViewerEvent");
                            packet = new CompanionUtilPacketCommentViewerEvent(packetBuff);
                            break;
                        case 44:
                            CipherDataInputStream.logInfo("Recv: packet commentViewerNewComment");
                            packet = new CompanionUtilPacketCommentViewerNewComment(packetBuff);
                            break;
                        case 46:
                            CipherDataInputStream.logInfo("Recv: packet CommentViewerNewComment2");
                            packet = new CompanionUtilPacketCommentViewerNewCommentHalf(packetBuff);
                            break;
                        case 9:
                            CipherDataInputStream.logWarn("Recv: packet ScreenShotResult");
                            break;
                        default:
                            break;
                    }
                    if (packet != null)
                    {
                        // packetQueue holds at most 100 packets, so when SendThread falls behind
                        // this put blocks and reading from the socket pauses until there is room.
                        session.packetQueue.put(packet);
                    }
                }
                catch (InterruptedException e)
                {
                    // Neither an interrupt nor a failed packet build ends the loop; reading goes
                    // on for as long as runState stays false.
                    CipherDataInputStream.logInfo("DispatcherThread InterruptedException = " + e +
                            "[" + e.getMessage() + "]");
                }
                catch (CompanionUtilPacketCreateException e)
                {
                    CipherDataInputStream.logWarn("DispatcherThread PacketCreateException");
                }
            }
            // Any exit from the loop ends here with a closeSession for this thread.
            session.socket.closeSession(this);
        }
    }

    final class SendThread extends Thread
    {
        private CompanionUtilSession session;

        private SendThread()
        {
            super();
            session = CompanionUtilSession.this;
        }

        @Override
        public final void run()
        {
            CipherDataInputStream.logInfo("SendThread start");
            try
            {
                // This thread connects as well; on failure it returns at once, before the
                // closeSession at the end of run.
                if (!session.socket.connect())
                {
                    return;
                }

                // Login is started by handing command 300 straight to the login handler, not
                // through commandQueue, once before any packet is taken.
                session.loginProcessor.handleCommand(300,
                    null);
                while (session.runState.isFalse())
                {
                    // Blocks until DispatcherThread queues a packet; each packet then goes to
                    // every handler in list order.
                    CompanionUtilPacket packet = session.packetQueue.take();

                    CipherDataInputStream.logDebug("packet take id[" + packet.getID() + "]");
                    for (CompanionUtilHandler handler : session.handlers)
                    {
                        handler.handlePacket(packet);
                    }
                }
            }
            catch (InterruptedException e)
            {
                CipherDataInputStream.logInfo("SendThread InterruptedException = " + e.getMessage());
            }
            catch (Exception e)
            {
                CipherDataInputStream.logWarn("SendThread "
                        + e.getClass()
                        + " = "
                        + e.getMessage());
            }
            session.socket.closeSession(this);
        }
    }

    private ICompanionUtilSessionCallback callback;
    /**
     * Receive buffer size in DispatcherThread: 5 * 1024 = 5120 bytes, the most a single read can
     * return.
     */
    private static final int BUFFER_SIZE = 5 * 1024;

    private DispatcherThread dispatcherThread = null;
    private SendThread sendThread = null;
    private PollingThread pollingThread = null;
    private CommandThread commandThread = null;

    /**
     * Shared with the socket through setSocketState; all four thread loops run only while it reads
     * false.
     */
    private final BooleanFlag runState = new BooleanFlag();

    private final CompanionUtilHandler loginProcessor = new LoginProcessor();
    private final CompanionUtilHandler gameBootProcessor = new ProcGameBoot();
    private final CompanionUtilHandler oskProcessor = new OskProcessor();
    private final CompanionUtilHandler serverStatusProcessor = new ServerStatusProcessor();
    private final StandbyProcessor standbyProcessor = new StandbyProcessor();
    private final RemoteControlProcessor remoteControlProcessor = new RemoteControlProcessor();
    private final SecondScreenProcessor secondScreenProcessor = new SecondScreenProcessor();
    private final ProcCommentViewer commentViewerProcessor = new ProcCommentViewer();

    /**
     * Commands and packets reach the handlers in this list's order. The same list object is also
     * given to each handler and to the socket as its session listeners.
     */
    private ArrayList<CompanionUtilHandler> handlers;

    private CompanionUtilDebugSetting debugSettings = null;

    private SocketManager socket = null;

    /**
     * Bounded to 100 packets between DispatcherThread and SendThread; commandQueue below has no
     * bound, so posting commands does not wait on the command thread.
     */
    private LinkedBlockingQueue<CompanionUtilPacket> packetQueue =
            new LinkedBlockingQueue<CompanionUtilPacket>(100);

    private LinkedBlockingQueue<CompanionUtilCommand> commandQueue =
            new LinkedBlockingQueue<CompanionUtilCommand>();

    CompanionUtilSession(String serverAddress, int port)
    {
        // Starts in the false state so the thread loops will run once the session starts.
        runState.trySetFalse();

        handlers = new ArrayList<CompanionUtilHandler>();
        handlers.add(loginProcessor);
        handlers.add(gameBootProcessor);
        handlers.add(oskProcessor);
        handlers.add(serverStatusProcessor);
        handlers.add(standbyProcessor);
        handlers.add(remoteControlProcessor);
        handlers.add(secondScreenProcessor);
        handlers.add(commentViewerProcessor);

        socket = new SocketManager(serverAddress, port);

        // Each handler first gets command -1 with no object, before its handlers list and packet
        // sender are set.
        for (CompanionUtilHandler handler : handlers)
        {
            handler.handleCommand(-1, null);
            handler.handlers = handlers;
            handler.packetSender = socket;
        }

        socket.sessionListeners = handlers;
    }

    /**
     * Static, so the log level can be set before any session exists.
     */
    static void setLogLevel(int level)
    {
        CompanionUtilDebugManager.getInstance().setLevel(level);
    }

    private void startSessionInternal()
    {
        CipherDataInputStream.logInfo("startSessionInternal start");
        if (callback != null)
        {
            debugSettings = callback.loadDebugSettings();
            // A debug application version is only passed on when debugging is on and the version
            // is not INVALID_VERSION. It reaches the login handler before any thread starts, so
            // ahead of command 300 from SendThread.
            if (debugSettings != null
                    && debugSettings.isDebug()
                    && debugSettings.getApplicationVersion() != CompanionUtilDebugSetting.INVALID_VERSION)
            {
                // hand the debug application version to the login handler
                loginProcessor.handleCommand(
                    302,
                    debugSettings.getApplicationVersion());
            }
        }
        // Runs whether or not a callback is set; with none, the socket gets whatever debugSettings
        // holds, null on a first start.
        socket.setDebugSetting(debugSettings);
        socket.setSocketState(runState);

        dispatcherThread = new DispatcherThread();
        sendThread = new SendThread();
        pollingThread = new PollingThread();

        // The list includes the command thread, already running since this method runs on it, so
        // the socket is given all four threads of the session.
        ArrayList<Thread> threads = new ArrayList<Thread>();
        threads.add(dispatcherThread);
        threads.add(sendThread);
        threads.add(pollingThread);
        threads.add(commandThread);

        socket.setThreads(threads);

        // Started after setThreads, so the socket already knows every thread before any of them
        // can call closeSession.
        dispatcherThread.start();
        sendThread.start();
        pollingThread.start();
    }

    /**
     * Each request method from here on only wraps an id and its object in a command for the
     * command thread and returns. An exception from put is logged, not thrown, so the caller
     * cannot tell whether the command was queued.
     */
    void bootDialogCancel2(Object object)
    {
        try
        {
            CipherDataInputStream.logInfo("bootDialogCancel2 start");
            commandQueue.put(new CompanionUtilCommand(204, object));
        }
        catch (Exception e)
        {
            CipherDataInputStream.logError(e.getClass() + " : " + e.getMessage());
        }
    }

    void commentViewerEvent(Object object)
    {
        try
        {
            CipherDataInputStream.logInfo("commentViewerEvent start");
            commandQueue.put(new CompanionUtilCommand(101, object));
        }
        catch (Exception e)
        {
            CipherDataInputStream.logError(e.getClass() + " : " + e.getMessage());
        }
    }

    void commentViewerSendComment(Object object)
    {
        try
        {
            CipherDataInputStream.logInfo("commentViewerSendComment start");
            commandQueue.put(new CompanionUtilCommand(102,
                    object));
        }
        catch (Exception e)
        {
            CipherDataInputStream.logError(e.getClass() + " : " + e.getMessage());
        }
    }

    void commentViewerStartRequest(Object object)
    {
        try
        {
            CipherDataInputStream.logInfo("commentViewerStartRequest start");
            commandQueue.put(new CompanionUtilCommand(100,
                    object));
        }
        catch (Exception e)
        {
            CipherDataInputStream.logError(e.getClass() + " : " + e.getMessage());
        }
    }

    void gameBoot(ArrayList<String> objects)
    {
        try
        {
            CipherDataInputStream.logInfo("gameBoot start");
            commandQueue.put(new CompanionUtilCommand(200, objects));
        }
        catch (Exception e)
        {
            CipherDataInputStream.logError(e.getClass() + " : " + e.getMessage());
        }
    }

    void gameBoot2(Object object)
    {
        try
        {
            CipherDataInputStream.logInfo("gameBoot2 start");
            commandQueue.put(new CompanionUtilCommand(201, object));
        }
        catch (Exception e)
        {
            CipherDataInputStream.logError(e.getClass() + " : " + e.getMessage());
        }
    }

    void gameBootReset()
    {
        try
        {
            CipherDataInputStream.logInfo("gameBootReset start");
            commandQueue.put(new CompanionUtilCommand(203, null));
        }
        catch (Exception e)
        {
            CipherDataInputStream.logError(e.getClass() + " : " + e.getMessage());
        }
    }

    boolean isSocketAlive()
    {
        return socket.isAlive();
    }

    void logout()
    {
        try
        {
            CipherDataInputStream.logInfo("logout start");
            commandQueue.put(new CompanionUtilCommand(304, null));
        }
        catch (Exception e)
        {
            CipherDataInputStream.logError(e.getClass() + " : " + e.getMessage());
        }
    }

    void oskChgStr(Object object)
    {
        try
        {
            CipherDataInputStream.logInfo("oskChgStr start");
            commandQueue.put(new CompanionUtilCommand(401, object));
        }
        catch (Exception e)
        {
            CipherDataInputStream.logError(e.getClass() + " : " + e.getMessage());
        }
    }

    void oskControl(Object object)
    {
        try
        {
            CipherDataInputStream.logInfo("oskControl start");
            commandQueue.put(new CompanionUtilCommand(402, object));
        }
        catch (Exception e)
        {
            CipherDataInputStream.logError(e.getClass() + " : " + e.getMessage());
        }
    }

    void oskStart()
    {
        try
        {
            CipherDataInputStream.logInfo("oskStart start");
            commandQueue.put(new CompanionUtilCommand(400, null));
        }
        catch (Exception e)
        {
            CipherDataInputStream.logError(e.getClass() + " : " + e.getMessage());
        }
    }

    void remoteControlRequest(Object object)
    {
        try
        {
            CipherDataInputStream.logInfo("remoteControlRequest start");
            commandQueue.put(new CompanionUtilCommand(500,
                    object));
        }
        catch (Exception e)
        {
            CipherDataInputStream.logError(e.getClass() + " : " + e.getMessage());
        }
    }

    void retryLogin()
    {
        try
        {
            CipherDataInputStream.logInfo("retryLogin start");
            commandQueue.put(new CompanionUtilCommand(303,
                    null));
        }
        catch (Exception e)
        {
            CipherDataInputStream.logError(e.getClass() + " : " + e.getMessage());
        }
    }

    /**
     * Also called every ten seconds by PollingThread, besides any direct call.
     */
    void sendClientStatus()
    {
        try
        {
            CipherDataInputStream.logInfo("sendClientStatus start");
            commandQueue.put(new CompanionUtilCommand(10, null));
        }
        catch (Exception e)
        {
            CipherDataInputStream.logError(e.getClass() + " : " + e.getMessage());
        }
    }

    /**
     * Stores the callback for startSessionInternal and passes it to every handler and to the
     * socket; calling it before startSession lets the debug settings be loaded.
     */
    void setCallback(ICompanionUtilSessionCallback callback)
    {
        this.callback = callback;
        for (CompanionUtilHandler handler : handlers)
        {
            handler.callbackDispatcher = callback;
        }
        socket.setCallback(callback);
    }

    /**
     * time is boxed to a Long; a positive value makes the command thread pause 500 ms after the
     * handlers have seen it.
     */
    void standbyRequest(long time)
    {
        try
        {
            CipherDataInputStream.logInfo("standbyRequest start");
            commandQueue.put(new CompanionUtilCommand(600, time));
        }
        catch (Exception e)
        {
            CipherDataInputStream.logError(e.getClass() + " : " + e.getMessage());
        }
    }

    void standbyResetRequest()
    {
        try
        {
            CipherDataInputStream.logInfo("standbyResetRequest start");
            commandQueue.put(new CompanionUtilCommand(601, null));
        }
        catch (Exception e)
        {
            CipherDataInputStream.logError(e.getClass() + " : " + e.getMessage());
        }
    }

    /**
     * Closes any earlier session and drops commands queued before this call, then starts a new
     * command thread, which in turn starts the other three.
     */
    void startSession()
    {
        try
        {
            CipherDataInputStream.logInfo("startSession start");

            socket.closeSession(null);
            commandQueue.clear();
            commandThread = new CommandThread();
            commandThread.start();
        }
        catch (Exception e)
        {
            CipherDataInputStream.logError(e.getClass() + " : " + e.getMessage());
        }
    }

    /**
     * Stopping goes through the queue like any other command, so commands queued earlier are
     * handled first.
     */
    void stopSession()
    {
        try
        {
            CipherDataInputStream.logInfo("stopSession start");
            commandQueue.put(new CompanionUtilCommand(301, null));
        }
        catch (Exception e)
        {
            CipherDataInputStream.logError(e.getClass() + " : " + e.getMessage());
        }
    }
}
