/*
 * Lets a bound client register result callbacks, read server data, and run numbered commands that
 * return string arrays.
 */
package com.ralverio.companionutil;

/**
 * セッションサービスのインターフェース（同一プロセス内のバインド）
 */
public interface ICompanionUtilSessionService {
    void registerCallback(ICompanionUtilSessionServiceCallback callback);

    void unregisterCallback(ICompanionUtilSessionServiceCallback callback);

    CompanionUtilServerData getServerData();

    String[] serviceCommand(int command, Object param);
}
