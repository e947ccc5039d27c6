/*
 * Base unchecked exception of the library, carrying only a message; the discovery, initial-info
 * and not-signed-in exceptions extend it.
 */
package com.ralverio.companionutil;

/**
 * Companion Util の実行時例外（バインド前の呼び出しなど）
 */
public class CompanionUtilException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public CompanionUtilException(String message) {
        super(message);
    }
}
