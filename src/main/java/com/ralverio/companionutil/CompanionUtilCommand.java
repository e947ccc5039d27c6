/*
 * Immutable pair of an integer command ID and an untyped argument, both fixed at construction.
 */
package com.ralverio.companionutil;

/**
 * セッションのコマンドキューに積むコマンド（ID と引数）
 */
final class CompanionUtilCommand {
    private final int mId;
    private final Object mObject;

    CompanionUtilCommand(int id, Object object) {
        mId = id;
        mObject = object;
    }

    int getId() {
        return mId;
    }

    Object getObject() {
        return mObject;
    }
}
