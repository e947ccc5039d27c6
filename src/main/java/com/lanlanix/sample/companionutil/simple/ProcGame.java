/*
 * Acts as the game-connection step of a Proc. procCommand sends outgoing packets through the
 * shared GameSocketManager and tracks the connection state. procPacket forwards selected incoming
 * packets to the handler as messages whose what is the packet ID and whose obj is the packet. The
 * state starts at 0 (disconnected) and becomes STATE_CONNECT only when a CONNECT_DONE packet
 * arrives, which gates customize and the other sends.
 */
package com.lanlanix.sample.companionutil.simple;

import android.os.Handler;
import android.os.Message;

public class ProcGame  extends Proc {

    private static final String TAG = "ProcGame";

    /** 状態 */
    public static final int STATE_DISCONNECT = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECT = 2;

    public ProcGame(Handler handler) {
        super(handler);
    }

    @Override
    public void procCommand(int command, Object object) {
        switch(command){
        case Packet.ID_CS_CONNECT: {
            PacketCSConnect packet = (PacketCSConnect)object;
            mGameSocketManager.write(packet.getByte());//[送信]
            // This only marks the request as pending; STATE_CONNECT is set when ID_SC_CONNECT_DONE
            // is received.
            mState = STATE_CONNECTING;
            break;
        }

        case Packet.ID_CS_DISCONNECT: {
            PacketCSDisconnect packet = (PacketCSDisconnect)object;
            mGameSocketManager.write(packet.getByte());//[送信]
            mState = STATE_DISCONNECT;
            break;
        }

        case Packet.ID_CS_CUSTOMIZE: {
            // The packet is dropped silently unless connected, for example while still CONNECTING.
            if(mState == STATE_CONNECT){
                PacketCSCustomize packet = (PacketCSCustomize)object;
                mGameSocketManager.write(packet.getByte());//[送信]
            }
            break;
        }

        default: {
            if(mState == STATE_CONNECT){
                // Any other command value is treated as a Packet and sent as is.
                Packet packet = (Packet)object;
                mGameSocketManager.write(packet.getByte());//[送信]
            }
            break;
        }
        }
    }

    @Override
    public void procPacket(Packet packet) {
        // Without a handler nothing is forwarded, and CONNECT_DONE does not change the state
        // either.
        if(mHandler == null){
            return;
        }

        switch(packet.getID()){

        case Packet.ID_SC_CONNECT_DONE:{
            LogUtil.d(TAG, "Packet.ID_SC_CONNECT_DONE");
            mState = STATE_CONNECT;
            mHandler.sendMessage(Message.obtain(mHandler,  packet.getID(), packet));
            break;
        }

        case Packet.ID_SC_UPDATE_USER_INFO:{
            LogUtil.d(TAG, "Packet.ID_SC_UPDATE_USER_INFO");
            // Activityのハンドラーにメッセージを送信する
            mHandler.sendMessage(Message.obtain(mHandler,  packet.getID(), packet));
            break;
        }

        case Packet.ID_SC_DISCONNECT:{
            LogUtil.d(TAG, "Packet.ID_SC_DISCONNECT");
            // Activityのハンドラーにメッセージを送信する
            mHandler.sendMessage(Message.obtain(mHandler,  packet.getID(), packet));
            break;
        }
        case Packet.ID_SC_ERROR_RESULT:{
            LogUtil.d(TAG, "Packet.ID_SC_ERROR_RESULT");
            // Activityのハンドラーにメッセージを送信する
            mHandler.sendMessage(Message.obtain(mHandler,  packet.getID(), packet));
            break;
        }
        // Other packet IDs are ignored.
        default: break;
        }
    }
}
