/*
 * Checked exception raised when a packet can't be built or a received frame fails its id or size
 * check.
 */
package com.ralverio.companionutil;

/**
 * パケット生成・解析の例外
 */
public class CompanionUtilPacketCreateException extends Exception {
    private static final long serialVersionUID = 1L;

    public CompanionUtilPacketCreateException(String message) {
        super(message);
    }
}
