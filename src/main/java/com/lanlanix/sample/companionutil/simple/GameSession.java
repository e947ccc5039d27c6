/*
 * Runs one companion connection to a game with two threads that share a stop flag and a bounded
 * queue. connect() starts DispatcherThread, which reads the socket, cuts the byte stream into
 * length-prefixed little-endian frames, turns three known ids into Packet objects for mQueue and
 * hands every other frame to forwardPacket. SendThread announces the version through
 * mProc.procCommand, then takes queued packets and passes them to mProc.procPacket. Both threads
 * call the socket manager's connect(), whose guard makes one connection serve both. send() and
 * disconnect() each run on a fresh thread so the caller does not block.
 */
package com.lanlanix.sample.companionutil.simple;

import android.os.Handler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

public class GameSession  {
    private static final String TAG = "GameSession";

    /**
     * Sent in PacketCSConnect and written into the version field of a locally built
     * PacketSCConnectDone.
     */
    public static final short VERSION_MAJOR = 1;
    public static final short VERSION_MINOR = 0;

    private GameSocketManager mGameSocketManager = null;
    private Proc mProc;
    /**
     * With capacity 30, put() in DispatcherThread blocks when the queue is full, so reading from
     * the socket pauses until SendThread takes a packet.
     */
    private LinkedBlockingQueue<Packet> mQueue = new LinkedBlockingQueue<Packet>(30);
    /**
     * Checked at the top of both thread loops. disconnect() sets it, and so does DispatcherThread
     * on end of stream or a failed connect; connect() clears it.
     */
    private volatile Boolean mStopThreadFlg = false;
    private SendThread mSendThread = null;
    private DispatcherThread mDispatcherThread = null;

    /**
     * Receives each frame whose id DispatcherThread does not parse, as the whole frame including
     * its 8-byte header; implemented in native code.
     */
    public static native void forwardPacket(int id,byte[] data);

    /**
     * The socket manager and mProc are made once here and shared by the threads that every
     * connect() call creates.
     */
    public GameSession(String address,Handler uiHandler) {
        mGameSocketManager = new GameSocketManager(address);
        mProc = new ProcGame(uiHandler);
        mProc.setStopThreadFlg(mStopThreadFlg);
        mProc.setSocketManager(mGameSocketManager);
    }

    /**
     * New thread objects are made on each call because a Java Thread can be started only once. The
     * flag is cleared first so that neither loop exits at once.
     */
    public void connect() {
        LogUtil.d(TAG,"connect start");
        mStopThreadFlg = false;
        mDispatcherThread = new DispatcherThread();
        mSendThread = new SendThread();
        mDispatcherThread.start();
        mSendThread.start();
    }

    /**
     * Disconnect from Game Application
     * disconnect() calls PacketCSDisconnect() 
     */

    public void disconnect() {
        // Runs on its own thread so the caller is not held by the joins below.
        new Thread() {
            public void run() {

                LogUtil.d(TAG,"disconnect start");
                // Set before the interrupts so that each thread, once woken, sees the flag and
                // leaves its loop.
                mStopThreadFlg = true;
                mProc.procCommand(Packet.ID_CS_DISCONNECT,new PacketCSDisconnect());
                // This wakes SendThread from take(), and its catch then posts a PacketSCDisconnect
                // to mProc. DispatcherThread leaves its loop only after its current read returns,
                // because an interrupt does not end a blocking socket read.
                mSendThread.interrupt();
                mDispatcherThread.interrupt();
                if(!mGameSocketManager.isAlive()) {
                     mGameSocketManager.close();
                }
                try {
                    mSendThread.join();
                    mDispatcherThread.join();
                } catch (InterruptedException e) {
                    LogUtil.d(TAG,"disconnect InterruptedException = " + e.getMessage());
                }

                // Closing again after the joins has no effect if a thread has already closed the
                // socket.
                mGameSocketManager.close();
                LogUtil.d(TAG,"disconnect end");
            }
        }.start();
    }

    /**
     * Delegates to mProc, which defines what the value means.
     */
    public int getState() {
        return mProc.getState();
    }


    /**
     * Each call starts its own thread, so packets from separate calls reach procCommand in no
     * fixed order.
     */
    public void send(final Packet packet) {
        try {
            new Thread() {
                public void run() {
                    mProc.procCommand(packet.getID(), packet);
            }}.start();
        } catch(Exception e) {}
    }

    public boolean isSocketAlive() {
        return mGameSocketManager.isAlive();
    }

    /**
     * Opens the socket and announces the version, then drains mQueue in arrival order until it is
     * stopped.
     */
    private class SendThread extends Thread {

        @Override
        public void run() {
            Packet packet;
            LogUtil.d(TAG, "run start");

            try {
                // The return value is not checked here. If the connection failed, DispatcherThread
                // also calls connect(), reports the failure and interrupts this thread.
                mGameSocketManager.connect();

                mProc.procCommand(Packet.ID_CS_CONNECT, new PacketCSConnect(VERSION_MAJOR,VERSION_MINOR));

                while (!mStopThreadFlg) {
                    // Blocks until DispatcherThread queues a packet or this thread is interrupted.
                    packet = mQueue.take();
                    LogUtil.d(TAG, "packet take id[" + packet.getID() + "]");
                    mProc.procPacket(packet);
                }
            } catch (InterruptedException e) {
                LogUtil.d(TAG, "SendThread InterruptedException = " + e.getMessage());
                // An interrupt, whether from disconnect() or from DispatcherThread at end of
                // stream, is reported to mProc as a game disconnect.
                mProc.procPacket(new PacketSCDisconnect());
            } catch (Exception e) {
                LogUtil.d(TAG, "SendThread Exception = " + e.getMessage());
                // Any other failure is reported as a connect result of -1, the value of
                // Packet.ID_ERROR_NETWORK_DISCONNECT.
                mProc.procPacket(new PacketSCConnectDone(-1));
            }

           mGameSocketManager.close();
        }
    }

    /**
     * Each frame starts with its total length and its id as little-endian ints at offsets 0 and 4,
     * so 8 bytes are needed before a frame's length is known.
     */
    private class DispatcherThread extends Thread {

        public void run() {

            LogUtil.d(TAG,"start DispatcherThread");
            final int SIZE_RECV_BUFFER = 4096;
            byte[] receiveBuffer = new byte[SIZE_RECV_BUFFER];
            // Bytes of a frame that earlier reads did not finish, kept at the buffer's start.
            int byteKept = 0;
            int byteReceived;
            int byteParsed;
            int lengthPacket;
            Packet packet = null;
            ByteBuffer byteBuffer;
            byte[] byteArray;
            int id;

            // Whichever thread calls connect() second waits on the manager's lock and gets the
            // first result, so a failure is seen here too.
            if(!mGameSocketManager.connect())
            {
                mProc.procPacket(new PacketSCConnectDone(-1));
                mStopThreadFlg = true;
                // wakes SendThread from take(), as the end of stream does below
                mSendThread.interrupt();
            }
            while (!mStopThreadFlg) {

                try {
                    // A frame longer than the buffer makes it grow.
                    if (byteKept == receiveBuffer.length) {
                        // Without this, read() would be asked for zero bytes and would return 0,
                        // so the kept frame could never finish. For example, a 6000-byte frame
                        // fills all 4096 bytes and the buffer grows to 8192.
                        receiveBuffer = Arrays.copyOf(receiveBuffer, byteKept * 2);
                    }
                    byteReceived = mGameSocketManager.read(receiveBuffer, byteKept);
                    // A result of -1 covers both end of stream and read errors. The session then
                    // stops, and SendThread is woken so that it reports the disconnect.
                    if (byteReceived == -1) {
                        mGameSocketManager.close();
                        mStopThreadFlg = true;
                        mSendThread.interrupt();
                        break;
                    }
                    // Bytes that do not form a whole frame are carried into the next read.
                    byteReceived += byteKept;
                    byteKept = 0;
                    // Fewer than 8 bytes cannot hold a header. They stay at the start of the
                    // buffer, where they already are, and the next read appends to them.
                    if (byteReceived < Packet.POSITION_LENGTH + Packet.POSITION_ID + 4) {
                        byteKept = byteReceived;
                        continue;
                    }
                    byteParsed = 0;
                    do {
                        // Example: 20 bytes hold one 16-byte frame and 4 bytes of the next. After
                        // the first frame 4 bytes remain, this breaks, and those 4 bytes are moved
                        // to the buffer start at the bottom.
                        if (byteReceived - byteParsed < Packet.POSITION_ID + 4) {
                            LogUtil.d(TAG, "Recv: incomplete packet header");
                            break;
                        }
                        byteBuffer = ByteBuffer.wrap(receiveBuffer, byteParsed, 4);
                        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                        // wrap sets the position to byteParsed, so this relative getInt reads the
                        // length field of the current frame.
                        lengthPacket = byteBuffer.getInt();

                        // The length must cover at least the header, otherwise the rest of this read
                        // is dropped; a frame longer than the remaining bytes waits for more.
                        if (lengthPacket < Packet.POSITION_ID + 4) {
                            LogUtil.d(TAG, "Recv: illegal packet length:" + lengthPacket);
                            byteParsed = byteReceived;
                            break;
                        }
                        if (lengthPacket > byteReceived - byteParsed) {
                            LogUtil.d(TAG, "Recv: incomplete packet");
                            break;
                        }

                        // Copied so the packet keeps its bytes after receiveBuffer is reused by the
                        // next read.
                        byteArray = new byte[lengthPacket];


                        System.arraycopy(receiveBuffer, byteParsed, byteArray, 0, lengthPacket);
                        byteBuffer = ByteBuffer.wrap(byteArray, 0, lengthPacket);
                        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                        // An absolute read at offset 4 of the copy, which is the frame's id.
                        id = byteBuffer.getInt(Packet.POSITION_ID);

                        LogUtil.d(TAG, "Recv: packet id:" + id);
                        // Each constructor checks the length and id and may throw PacketException.
                        // That lands in the catch below with byteKept already 0, so the rest of
                        // this read is dropped. ID_SC_DISCONNECT is not matched, so such a frame
                        // goes to forwardPacket.
                        switch (id) {
                            case Packet.ID_SC_CONNECT_DONE:
                                packet = new PacketSCConnectDone(byteBuffer);
                                break;

                            case Packet.ID_SC_UPDATE_USER_INFO:
                                packet = new PacketSCUpdateUserInfo(byteBuffer);
                                break;

                            case Packet.ID_SC_ERROR_RESULT:
                                packet = new PacketSCErrorResult(byteBuffer);
                                break;

                            default:
                                forwardPacket(id,byteArray);
                                packet = null;
                                break;
                        }

                        if (packet != null) {
                            // put() blocks while the queue holds 30 packets; an interrupt there
                            // also lands in the catch below.
                            mQueue.put(packet);
                        }

                        byteParsed += lengthPacket;
                    } while (byteReceived > byteParsed);
                    // Moves the unparsed tail, if any, to the buffer start so that the next read
                    // appends to it.
                    byteKept = byteReceived - byteParsed;
                    System.arraycopy(receiveBuffer, byteParsed, receiveBuffer, 0, byteKept);
                }
                catch(InterruptedException e){
                    LogUtil.d(TAG,"DispatcherThread InterruptedException = " + e+"["+e.getMessage()+"]");
                }
                catch(Exception e){
                    LogUtil.d(TAG,"DispatcherThread Exception = " + e+"["+e.getMessage()+"]");
                }
            }
        }
    }

}
