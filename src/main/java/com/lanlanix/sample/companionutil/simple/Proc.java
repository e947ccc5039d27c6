package com.lanlanix.sample.companionutil.simple;

import android.os.Handler;

import java.util.ArrayList;

/**
 * Base for a process that turns commands into sent packets and received packets into handler
 * messages.
 */
abstract class Proc {

    /** 通信ハンドラー */
    protected Handler mHandler = null;

    /** 通信管理クラス */
    protected GameSocketManager mGameSocketManager;

    /** プロセスリスト */
    protected ArrayList<Proc> mProcList;

    /** スレッドストップフラグ */
    protected Boolean mStopThreadFlag;

    /** 状態 */
    protected int mState;

    /**
     * コンストラクタ
     *
     * @param handler 通信ハンドラー
     */
    public Proc(Handler handler){
        // The handler may be null; ProcGame then ignores every received packet.
        mHandler = handler;
    }

    /**
     * プロセスリストのセット
     *
     * @param procList プロセスリスト
     */
    public void setProcList(ArrayList<Proc> procList){
        // The list is stored by reference, so changes made by the caller are seen here.
        mProcList = procList;
    }

    /**
     * プロセスリストのゲット
     *
     * @return プロセスリスト
     */
    public ArrayList<Proc> getProcList(){
        return mProcList;
    }

    /**
     * コマンド処理
     *
     */
    abstract void procCommand(final int command, Object object);

    /**
     * 受信パケットの処理
     *
     * @param packet 受信パケット
     */
    abstract void procPacket (final Packet packet);

    /**
     * スレッドストップフラグの設定
     *
     * @param stopThreadFlag スレッドストップフラグ
     */

    public void setStopThreadFlg(Boolean stopThreadFlag){
        mStopThreadFlag = stopThreadFlag;
    }

    /**
     * 状態取得
     * @return 状態
     */
    public int getState(){
        return mState;
    }

    /**
     * 状態設定
     * @param state 状態
     */
    public void setState(int state){
        mState = state;
    }

    /**
     * 通信管理セット
     * @param gameSocketManager 通信管理
     */
    public void setSocketManager(GameSocketManager gameSocketManager) {
        // This must be set before procCommand runs, because ProcGame writes through it without a
        // null check.
        mGameSocketManager = gameSocketManager;
    }
}
