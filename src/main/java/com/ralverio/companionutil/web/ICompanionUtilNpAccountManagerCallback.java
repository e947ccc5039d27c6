/*
 * Delivers sign-in account events, each as an event type with a bundle.
 */
package com.ralverio.companionutil.web;

import android.os.Bundle;

/**
 * サインインアカウントのイベント通知
 */
public interface ICompanionUtilNpAccountManagerCallback {
    void handleEvent(CompanionUtilNpAccountManager.EventType type, Bundle info);
}
