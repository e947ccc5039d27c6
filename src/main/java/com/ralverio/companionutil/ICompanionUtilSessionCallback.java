/*
 * Receives each packet type a session decodes (login, logout, boot, comment viewer, standby,
 * keyboard, HTTP server, screen status and server status) plus notice that the socket closed, and
 * supplies debug settings when asked.
 */
package com.ralverio.companionutil;

/**
 * セッションからの受信パケット・切断の通知（各ハンドラーの callbackDispatcher）
 */
public interface ICompanionUtilSessionCallback {
    void loginResultCallback(CompanionUtilPacketLoginResult param);

    void logoutResultCallback(CompanionUtilPacketLogoutResult param);

    void bootResultCallback(CompanionUtilPacketBootResult param);

    void bootResult2Callback(CompanionUtilPacketBootResult2 param);

    void commentViewerStartResultCallback(CompanionUtilPacketCommentViewerStartResult param);

    void commentViewerNewCommentCallback(CompanionUtilPacketCommentViewerNewComment param);

    void commentViewerNewCommentHalfCallback(CompanionUtilPacketCommentViewerNewCommentHalf param);

    void commentViewerEventCallback(CompanionUtilPacketCommentViewerEvent param);

    void standbyResultCallback(CompanionUtilPacketStandbyResult param);

    void oskStartResultCallback(CompanionUtilPacketOSKStartResult param);

    void oskChangeStringsCallback(CompanionUtilPacketOSKChangeStrings param);

    void oskControlCallback(CompanionUtilPacketOSKControl param);

    void httpdStatusCallback(CompanionUtilPacketHttpdStatus param);

    void screenStatusCallback(CompanionUtilPacketScreenStatus param);

    void serverStatusCallback(CompanionUtilPacketServerStatus param);

    /**
     * Called with no packet, unlike the packet callbacks above it.
     */
    void socketCloseCallback();

    CompanionUtilDebugSetting loadDebugSettings();
}
