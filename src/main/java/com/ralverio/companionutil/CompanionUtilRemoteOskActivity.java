/*
 * Binds to the session service, registers itself for results, then asks the console to start its
 * keyboard. Results come back through onResultReady, are queued on RemoteOskHandler and applied on
 * the main thread. Three flags steer the flow: mOpened gates sending edits and the close control,
 * mSettingConsoleText keeps console text from echoing back, and mFinished lets the result be set
 * once, whichever path closes first. The open state is mirrored into CompanionUtilStoreOskStatus
 * so other code can see whether this screen holds the keyboard.
 */
package com.ralverio.companionutil;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import java.lang.ref.WeakReference;

/**
 * Remote on-screen keyboard: opens the keyboard on the console, shows the text the console sends,
 * sends each edit back as change strings and returns the text in "RemoteOskData". The user ends it
 * with Done (result OK) or cancel/back (result CANCELED); both send an OSK control to the console.
 * In REMOTE_OSK_MODE_AUTO_CLOSE the screen also closes by itself when the console ends the
 * keyboard.
 */
public class CompanionUtilRemoteOskActivity extends CompanionUtilBaseActivity
    implements ICompanionUtilSessionServiceCallback {

    private static final String TAG = "CompanionUtilRemoteOskActivity";
    static final String KEY_REMOTE_OSK_DATA = "RemoteOskData";
    /**
     * Value placed in the OSK control packet when the user ends the keyboard from this screen.
     */
    private static final int OSK_CONTROL_CLOSE = 0;

    private ICompanionUtilSessionService mSessionServiceIf = null;
    /**
     * Set as soon as bindService is called, so onDestroy unbinds only a connection this activity
     * made.
     */
    private boolean mIsBound = false;
    private RemoteOskHandler mHandler;
    private EditText mEditText;
    /**
     * A REMOTE_OSK_MODE_* value read from the launching intent's "mode" extra; only
     * REMOTE_OSK_MODE_AUTO_CLOSE changes behaviour here, letting console events close the screen.
     */
    private int mMode;
    /** True from the console's start result until the keyboard is closed. */
    private boolean mOpened = false;
    /** Set while the console's text is put in the field, so it is not sent back. */
    private boolean mSettingConsoleText = false;
    /**
     * Guards finishResult, so a close from the console arriving after Done, or a second tap, does
     * nothing once the result is set.
     */
    private boolean mFinished = false;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            CompanionUtilLogUtil.d(TAG, "onServiceConnected");
            // The binder is cast to the service's own binder class, so this works only with a
            // service running in the same process.
            mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder) service).getService();
            if (mSessionServiceIf == null) {
                CompanionUtilLogUtil.e(TAG, "getService() is failed");
                return;
            }
            // Registers before sending the start command so the start result cannot arrive before
            // this activity is listening.
            mSessionServiceIf.registerCallback(CompanionUtilRemoteOskActivity.this);
            mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_OSK_START, null);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");
            // Dropping the interface stops later edits and close requests from calling a service
            // that is gone.
            if (mSessionServiceIf != null) {
                mSessionServiceIf.unregisterCallback(CompanionUtilRemoteOskActivity.this);
                mSessionServiceIf = null;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarColor();

        mMode = getIntent().getIntExtra("mode", CompanionUtilManager.REMOTE_OSK_MODE_NONE);
        // Created on the main thread in onCreate, so every queued result is handled on that
        // thread.
        mHandler = new RemoteOskHandler(this);

        setContentView(R_layout("companionutil_layout_activity_remote_osk"));
        Toolbar toolbar = (Toolbar) findViewById(R_id("com_ralverio_companionutil_toolbar"));
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // The toolbar's navigation icon behaves exactly like cancel.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onButtonCancelClick(null);
                }
            });
        }
        mEditText = (EditText) findViewById(R_id("com_ralverio_companionutil_id_remote_osk_edit_text"));
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Nothing is sent before the start result, while console text is being applied, or
                // without a service; otherwise each edit sends the whole current text, e.g. typing
                // "c" after "ab" sends "abc".
                if (mOpened && !mSettingConsoleText && mSessionServiceIf != null) {
                    mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_OSK_CHANGE_STRING,
                        new CompanionUtilPacketOSKChangeStrings(s.toString()));
                }
            }
        });

        // The flow continues in onServiceConnected once the binding completes; the service is
        // created if it is not running.
        bindService(new Intent(this, CompanionUtilSessionService.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops results still queued, so none is applied to an activity that is already destroyed.
        mHandler.removeCallbacksAndMessages(null);
        if (mSessionServiceIf != null) {
            mSessionServiceIf.unregisterCallback(this);
            mSessionServiceIf = null;
        }
        if (mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }
    }

    public void onButtonDoneClick(View v) {
        closeOsk(RESULT_OK);
    }

    public void onButtonCancelClick(View v) {
        closeOsk(RESULT_CANCELED);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            onButtonCancelClick(null);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /** The user ends the keyboard: the console is told with an OSK control. */
    private void closeOsk(int result) {
        // If the start result never arrived, the console is not told, but the screen still closes
        // with the given result.
        if (mOpened && mSessionServiceIf != null) {
            mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_OSK_CONTROL,
                new CompanionUtilPacketOSKControl(OSK_CONTROL_CLOSE));
        }
        finishResult(result, 0);
    }

    /** Result -1 (OK), 0 (canceled) or 3 (the console refused the keyboard), with the text. */
    private void finishResult(int result, int detailError) {
        if (mFinished) {
            return;
        }
        mFinished = true;
        // Clearing mOpened stops the TextWatcher and closeOsk from sending anything further to the
        // console.
        mOpened = false;
        CompanionUtilStoreOskStatus.getInstance().setClientOpened(false);

        CompanionUtilRemoteOskData data = new CompanionUtilRemoteOskData();
        data.setError(result);
        data.setDetailError(detailError);
        // Returns whatever the field holds now, including text the console has sent.
        data.setString(mEditText.getText().toString());
        Intent ret = new Intent();
        ret.putExtra(KEY_REMOTE_OSK_DATA, data);
        setResult(result, ret);
        finish();
    }

    private void setConsoleText(String text) {
        // The flag brackets setText because the TextWatcher runs synchronously inside it; without
        // it, console text would be sent straight back.
        mSettingConsoleText = true;
        mEditText.setText(text);
        // Places the cursor after the new text so typing continues at the end.
        mEditText.setSelection(mEditText.length());
        mSettingConsoleText = false;
    }

    private void onOskStarted(CompanionUtilPacketOSKStartResult packet) {
        if (packet.getResult() != 0) {
            // A non-zero console result closes the screen at once with result 3 and the converted
            // detail code; the keyboard is never marked open.
            finishResult(3, CompanionUtilResult.convertErrorCode(packet.getResult()));
            return;
        }
        // The text goes in before mOpened is set, so the console's initial text is not sent back
        // as an edit.
        setConsoleText(packet.getString());
        mOpened = true;
        CompanionUtilStoreOskStatus.getInstance().setClientOpened(true);
    }

    // /////////////////////////////////////////////////////////////////////////
    //
    // Interface definition for callbacks to Activities
    //
    // /////////////////////////////////////////////////////////////////////////

    @Override
    public void onResultReady(int cmd, Object result) {
        CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + cmd + "]");
        // Results may arrive off the main thread, so they are handled on mHandler.
        switch (cmd) {
            case CompanionUtilSessionService.CALLBACK_RESULT_OSK_INIT_STRING:
            case CompanionUtilSessionService.CALLBACK_RESULT_OSK_CHANGE_STRING:
            case CompanionUtilSessionService.CALLBACK_RESULT_OSK_CONTROL:
            case CompanionUtilSessionService.CALLBACK_RESULT_OSK_STATUS_UPDATED:
                // The message carries the callback ID as what and the result as obj, matching the
                // handler's switch; other IDs are ignored.
                mHandler.sendMessage(Message.obtain(mHandler, cmd, result));
                break;
            default:
                break;
        }
    }

    private static class RemoteOskHandler extends Handler {
        /**
         * Held weakly so queued messages do not keep a closed activity alive.
         */
        private final WeakReference<CompanionUtilRemoteOskActivity> mActivity;

        RemoteOskHandler(CompanionUtilRemoteOskActivity activity) {
            mActivity = new WeakReference<CompanionUtilRemoteOskActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CompanionUtilRemoteOskActivity activity = mActivity.get();
            // Results that arrive after finish() has been called are dropped.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            boolean autoClose = activity.mMode == CompanionUtilManager.REMOTE_OSK_MODE_AUTO_CLOSE;
            switch (msg.what) {
                case CompanionUtilSessionService.CALLBACK_RESULT_OSK_INIT_STRING:
                    activity.onOskStarted((CompanionUtilPacketOSKStartResult) msg.obj);
                    break;
                case CompanionUtilSessionService.CALLBACK_RESULT_OSK_CHANGE_STRING:
                    // Console edits replace the whole field and, because of the flag in
                    // setConsoleText, are not echoed back.
                    activity.setConsoleText(((CompanionUtilPacketOSKChangeStrings) msg.obj).getString());
                    break;
                case CompanionUtilSessionService.CALLBACK_RESULT_OSK_CONTROL:
                    // The console ended the keyboard.
                    if (autoClose) {
                        // Without REMOTE_OSK_MODE_AUTO_CLOSE the screen stays open until the user
                        // ends it.
                        activity.finishResult(RESULT_OK, 0);
                    }
                    break;
                case CompanionUtilSessionService.CALLBACK_RESULT_OSK_STATUS_UPDATED:
                    // The console's keyboard closed, or the session ended.
                    if (autoClose && !((Boolean) msg.obj) && activity.mOpened) {
                        // obj is a Boolean open flag; a false that arrives before the start
                        // result, while mOpened is still false, does not close the screen.
                        activity.finishResult(RESULT_OK, 0);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
