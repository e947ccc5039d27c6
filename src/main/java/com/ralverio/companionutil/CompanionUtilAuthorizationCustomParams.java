/*
 * Serializable parameter object with no instance fields; its only member is a public no-argument
 * constructor.
 */
package com.ralverio.companionutil;

import java.io.Serializable;

/**
 * 認証のカスタムパラメーター（CompanionUtilManager.setCustomParams で設定する）
 */
public class CompanionUtilAuthorizationCustomParams implements Serializable {
    private static final long serialVersionUID = 1L;

    public CompanionUtilAuthorizationCustomParams() {
    }
}
