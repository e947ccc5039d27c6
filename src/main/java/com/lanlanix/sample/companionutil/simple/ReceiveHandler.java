/*
 * Base for handlers that reach their Activity only through a WeakReference, so the handler does
 * not keep it alive. Subclasses implement handleMessage and must expect get() to return null.
 */
package com.lanlanix.sample.companionutil.simple;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/// <summary>
/// 受信Handler
/// </summary>
public abstract class ReceiveHandler extends Handler {

    protected final WeakReference<Activity> mActivity;

    /// <summary>
    /// コンストラクタ
    /// </summary>
    /// <param name="activity">所持しているActivity</param>
    public ReceiveHandler(Activity activity) {
        mActivity = new WeakReference<>(activity);
    }

    @Override
    public abstract void handleMessage(Message msg);
}
