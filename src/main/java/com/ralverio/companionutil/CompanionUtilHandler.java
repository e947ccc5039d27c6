/*
 * Base for handlers that share state: each has a state number and references to the sibling
 * handler list, the packet sender and the callback dispatcher, and must handle both commands and
 * packets.
 */
package com.ralverio.companionutil;

import java.util.ArrayList;

/**
 * セッションのコマンドと受信パケットを処理するハンドラーの基底クラス。
 * セッションが handlers、packetSender、callbackDispatcher を設定する。
 */
abstract class CompanionUtilHandler {
    /** 0 は待機中（各ハンドラーの初期状態） */
    int state = 0;
    /**
     * These fields are package-visible and stay null until assigned from outside the class.
     */
    ArrayList<CompanionUtilHandler> handlers;
    SocketManager packetSender;
    ICompanionUtilSessionCallback callbackDispatcher;

    /**
     * @param command -1: 無効、0: 有効、-2: ソケット切断、その他は各ハンドラーのコマンド
     */
    abstract void handleCommand(int command, Object info);

    abstract void handlePacket(CompanionUtilPacket packet);
}
