/*
 * Process-wide singleton holding the signed-in account and the pass code and PIN code used for
 * login; every accessor is synchronized on the single instance.
 */
package com.ralverio.companionutil;

import com.ralverio.companionutil.web.CompanionUtilAccount;

/**
 * サインインしたアカウントと、ログインに使うパスコード・PINコードの保持
 */
public class CompanionUtilStoreAccount {
    private static final CompanionUtilStoreAccount sInstance = new CompanionUtilStoreAccount();

    private CompanionUtilAccount mAccount;
    private String mPassCode = "";
    private String mPinCode = "";

    private CompanionUtilStoreAccount() {
    }

    public static CompanionUtilStoreAccount getInstance() {
        return sInstance;
    }

    synchronized void setAccount(CompanionUtilAccount account) {
        // Stores a clone rather than the caller's object, and null clears the account.
        mAccount = account != null ? account.clone() : null;
    }

    synchronized String getOnlineId() {
        // This getter and the two account ID getters below return null while no account is set.
        return mAccount != null ? mAccount.onlineId : null;
    }

    synchronized String getAccountId() {
        return mAccount != null ? mAccount.accountId : null;
    }

    synchronized String getmAccountId() {
        return mAccount != null ? mAccount.mAccountId : null;
    }

    synchronized void setPassCode(String passCode) {
        mPassCode = passCode;
    }

    synchronized String getPassCode() {
        return mPassCode;
    }

    synchronized void setPinCode(String pinCode) {
        mPinCode = pinCode;
    }

    synchronized String getPinCode() {
        return mPinCode;
    }

    /**
     * The codes go back to empty strings rather than null, matching their initial values.
     */
    synchronized void clear() {
        mAccount = null;
        mPassCode = "";
        mPinCode = "";
    }
}
