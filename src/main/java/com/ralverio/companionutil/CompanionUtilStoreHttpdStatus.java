/*
 * Singleton holding the console HTTP server state: status, port, orientation, language, date,
 * time, time zone and summertime settings, and two support flags. Each setter writes one field
 * under the instance lock, and isActive is the only query, reporting running for any non-zero
 * status.
 */
package com.ralverio.companionutil;

/**
 * 本体のHTTPサーバー（セカンドスクリーン）状態の保持
 */
public class CompanionUtilStoreHttpdStatus {
    private static final CompanionUtilStoreHttpdStatus sInstance = new CompanionUtilStoreHttpdStatus();

    /**
     * 0 means not running, so a new or cleared store reports inactive.
     */
    private int mStatus;
    private int mPort;
    private int mOrientation;
    private boolean mSupportHostInformation;
    private int mLanguage;
    private int mDateFormat;
    private int mTimeFormat;
    private int mTimeZone;
    private int mSummertime;
    private boolean mSupportZoom;

    private CompanionUtilStoreHttpdStatus() {
    }

    public static CompanionUtilStoreHttpdStatus getInstance() {
        return sInstance;
    }

    /**
     * @return 本体のHTTPサーバーが動作中（状態が0以外）か否か
     */
    synchronized boolean isActive() {
        return mStatus != 0;
    }

    synchronized void setStatus(int status) {
        mStatus = status;
    }

    synchronized void setPort(int port) {
        mPort = port;
    }

    synchronized void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    synchronized void setSupportHostInformation(boolean support) {
        mSupportHostInformation = support;
    }

    synchronized void setLanguage(int language) {
        mLanguage = language;
    }

    synchronized void setDateFormat(int dateFormat) {
        mDateFormat = dateFormat;
    }

    synchronized void setTimeFormat(int timeFormat) {
        mTimeFormat = timeFormat;
    }

    synchronized void setTimeZone(int timeZone) {
        mTimeZone = timeZone;
    }

    synchronized void setSummertime(int summertime) {
        mSummertime = summertime;
    }

    synchronized void setSupportZoom(boolean support) {
        mSupportZoom = support;
    }

    /**
     * Resets all ten fields to the values of a new instance, which also makes isActive return
     * false.
     */
    synchronized void clear() {
        mStatus = 0;
        mPort = 0;
        mOrientation = 0;
        mSupportHostInformation = false;
        mLanguage = 0;
        mDateFormat = 0;
        mTimeFormat = 0;
        mTimeZone = 0;
        mSummertime = 0;
        mSupportZoom = false;
    }
}
