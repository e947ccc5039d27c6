/*
 * Checked, message-only exception for when a coordinating app lacks a needed capability.
 */
package com.ralverio.companionutil;

/**
 * 連携アプリが必要な機能に対応していない場合の例外
 */
public class CompanionUtilCoordinationAppUnsupportedException extends Exception {
    private static final long serialVersionUID = 1L;

    public CompanionUtilCoordinationAppUnsupportedException(String message) {
        super(message);
    }
}
