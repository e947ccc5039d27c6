package com.ralverio.companionutil;

/**
 * CompanionUtilManager の非同期コールバック
 */
public interface ICompanionUtilManagerOnCallbackListener {
    /**
     * @param result -1: 成功、それ以外: エラー（2: バインド失敗）
     */
    void onCallback(int result);
}
