/*
 * Fills a byte array of the requested length from one SecureRandom shared across the process, for
 * use as key material.
 */
package com.ralverio.companionutil;

import java.security.SecureRandom;

/**
 * 暗号鍵用の乱数
 */
final class CompanionUtilRandom {
    private static final SecureRandom sRandom = new SecureRandom();

    private CompanionUtilRandom() {
    }

    static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        sRandom.nextBytes(bytes);
        return bytes;
    }
}
