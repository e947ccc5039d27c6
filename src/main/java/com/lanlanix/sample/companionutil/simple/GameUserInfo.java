/*
 * Holds one user's id, name, status word and play counters as plain get/set fields. The status
 * word packs two values: the low 4 bits are the play status (PLAY_STATUS_*) and bits 4 to 7 are
 * the position status.
 */
package com.lanlanix.sample.companionutil.simple;

public class GameUserInfo {

    public static final int PLAY_STATUS_WAITING = 0;
    public static final int PLAY_STATUS_WAITING_ME = 1;
    public static final int PLAY_STATUS_PLAYING = 2;
    public static final int PLAY_STATUS_PLAYING_ME = 3;

    public static final int POSITION_STATUS_MAX = 3;

    /**
     * Example: status 0x23 gives play status 3 (PLAY_STATUS_PLAYING_ME) and position status (0x23
     * & 0xf0) >>> 4 = 2.
     */
    private static final int STATUS_POSITION_MASK = 0x000000f0;
    private static final int STATUS_PLAY_MASK = 0x0000000f;

    /**
     * An id of -1 and an empty name are the values before any setter runs.
     */
    private int mUserId = -1;
    private String mUserName = "";
    private int mStatus = 0;
    private int mScore = 0;
    private int mTargetTotalCount = 0;
    private int mTargetRemainCount = 0;
    private int mShootCount = 0;
    private int mHitCount = 0;
    private int mMissCount = 0;

    /**
     * Package-private, so instances are created inside this package.
     */
    GameUserInfo(){
    }
    public int getUserId() {
        return mUserId;
    }
    public void setUserId(int userId) {
        this.mUserId = userId;
    }

    public String getUserName() {
        return mUserName;
    }
    public void setUserName(String userName) {
        this.mUserName = userName;
    }

    public int getStatus() {
        return mStatus;
    }

    public int getPlayStatus() {
        return mStatus & STATUS_PLAY_MASK;
    }

    public int getPositionStatus() {
        return (mStatus & STATUS_POSITION_MASK)>>>4;
    }

    /**
     * Stores the whole word. getPlayStatus and getPositionStatus split it on read, and bits above
     * 7 are kept but read by neither.
     */
    public void setStatus(int status) {
        this.mStatus = status;
    }

    public int getScore() {
        return mScore;
    }
    public void setScore(int score) {
        this.mScore = score;
    }

    public int getTargetTotalCount() {
        return mTargetTotalCount;
    }
    public void setTargetTotalCount(int targetTotalCount) {
        this.mTargetTotalCount = targetTotalCount;
    }

    public int getTargetRemainCount() {
        return mTargetRemainCount;
    }
    public void setTargetRemainCount(int targetRemainCount) {
        this.mTargetRemainCount = targetRemainCount;
    }

    public int getShootCount() {
        return mShootCount;
    }
    public void setShootCount(int shootCount) {
        this.mShootCount = shootCount;
    }

    public int getHitCount() {
        return mHitCount;
    }
    public void setHitCount(int hitCount) {
        this.mHitCount = hitCount;
    }

    public int getMissCount() {
        return mMissCount;
    }
    public void setMissCount(int missCount) {
        this.mMissCount = missCount;
    }
}
