/*
 * Serializable discovery outcome: error, detail error and reason values plus a server list kept
 * unique by GUID. Adds, changes and deletes match entries by GUID under the object's lock, and
 * getServerList returns a copy, so callers can't alter the stored list through it or see later
 * changes.
 */
package com.ralverio.companionutil;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 接続対象のアプリ一覧の取得結果（NOTIFY_DISCOVERY の msg.obj）
 */
public class CompanionUtilDiscoveryResult implements Serializable {
	private static final long serialVersionUID = 1L;

	private int mError = 0;
	private int mDetailError = CompanionUtilResult.ERROR_DETAIL_NONE;
	private int mReason = 0;
	private final ArrayList<CompanionUtilServerData> mServerList = new ArrayList<CompanionUtilServerData>();

	public int getError() {
		return mError;
	}

	void setError(int error) {
		mError = error;
	}

	public int getDetailError() {
		return mDetailError;
	}

	void setDetailError(int detailError) {
		mDetailError = detailError;
	}

	public int getReason() {
		return mReason;
	}

	void setReason(int reason) {
		mReason = reason;
	}

	/**
	 * @return 検出されたサーバーの一覧（複製）
	 */
	public synchronized ArrayList<CompanionUtilServerData> getServerList() {
		return new ArrayList<CompanionUtilServerData>(mServerList);
	}

	/**
	 * A server whose GUID is already listed replaces that entry in place, keeping its position;
	 * any other server is appended.
	 */
	synchronized void addServer(CompanionUtilServerData server) {
		int index = indexOf(server);
		if (index >= 0) {
			mServerList.set(index, server);
		} else {
			mServerList.add(server);
		}
	}

	synchronized void deleteServer(CompanionUtilServerData server) {
		int index = indexOf(server);
		if (index >= 0) {
			mServerList.remove(index);
		}
	}

	/**
	 * Behaves like addServer, so a change for a GUID not yet listed adds it.
	 */
	synchronized void changeServer(CompanionUtilServerData server) {
		addServer(server);
	}

	/**
	 * Linear search comparing GUIDs with equals; all its callers are synchronized, so it runs
	 * under the lock.
	 */
	private int indexOf(CompanionUtilServerData server) {
		for (int i = 0; i < mServerList.size(); i++) {
			if (mServerList.get(i).getGuid().equals(server.getGuid())) {
				return i;
			}
		}
		return -1;
	}
}
