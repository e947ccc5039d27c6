/*
 * Notified as discovery finds a console server, loses one or sees one change, and asked for the
 * device's Wi-Fi address.
 */
package com.ralverio.companionutil;

/**
 * ディスカバリのサーバー検出通知
 */
public interface ICompanionUtilDiscoveryCallback {
    void addServer(CompanionUtilServerData param);

    void deleteServer(CompanionUtilServerData param);

    void changeServer(CompanionUtilServerData param);

    /**
     * @return "IPアドレス,ブロードキャストアドレス"、"IPアドレス" または null
     */
    String getWifiIpAddress();
}
