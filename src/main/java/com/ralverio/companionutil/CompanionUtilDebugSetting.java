/*
 * Holds debug and encrypt flags and an application version packed into one int. A version string
 * is rounded to one decimal place: the integer part goes into the upper 16 bits and the first
 * decimal digit into the low bits.
 */
package com.ralverio.companionutil;

import java.math.BigDecimal;

public class CompanionUtilDebugSetting {
    
    /**
     * Marks a version that was never set or could not be parsed.
     */
    static final int INVALID_VERSION = -1;
    
    private int applicationVersion = INVALID_VERSION;
    private boolean debug = false;
    private boolean encrypt;
    
    CompanionUtilDebugSetting() {
    }
    
    /**
     * Example: "1.45" rounds half up to 1.5, giving 15 - 10 + (1 << 16) = 65541. A null string
     * becomes "null" through String.valueOf, fails to parse and returns INVALID_VERSION, as does
     * any other non-numeric input.
     */
    int calculateVersion(String strVer) {
        try {
            // convert input string to double rounded half up to one decimal place
            BigDecimal bigValue = new BigDecimal(String.valueOf(strVer)).setScale(1, BigDecimal.ROUND_HALF_UP);
            final double doubleVal = bigValue.doubleValue();
            final int digitMajor = (int)doubleVal;  // integer part, truncated
            // major version in the upper 16 bits, first decimal digit in the lower bits
            return (int)(doubleVal * 10) - digitMajor * 10 + (digitMajor << 16);
            
        } catch (Exception e) {
            // NumberFormatException etc
            CipherDataInputStream.logInfo("cause exception calculateVersion " + String.valueOf(e.getClass()));
            return INVALID_VERSION;
        }
    }
    
    int getApplicationVersion() {
        return applicationVersion;
    }

    boolean isDebug() {
        return debug;
    }
    
    boolean isEncrypt() {
        return encrypt;
    }

    void setApplicationVersion(int applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    void setApplicationVersion(String strVer) {
        this.applicationVersion = calculateVersion(strVer);
    }

    void setDebug(boolean debug) {
        this.debug = debug;
    }
    
    void setEncrypt(boolean encrypt) {
        this.encrypt = encrypt;
    }
}
