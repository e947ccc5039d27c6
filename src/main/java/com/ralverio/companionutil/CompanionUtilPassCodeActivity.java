/*
 * Runs a four-digit passcode login through a bound session service and returns the outcome to the
 * calling activity as a result code plus an error-detail extra. Once the service connects, the
 * screen moves through a state machine: passcode input, login processing, then error or
 * termination, and stateTransition rebuilds the layout for each state. Service callbacks, the
 * login timeout and rotation rebuilds all go through one Handler, so they run on the main thread
 * and are dropped once the activity is finishing. The typed digits live in mInputChars while the
 * fields show only asterisks, and a login starts as soon as all four slots hold digits.
 */
package com.ralverio.companionutil;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * Implements the service callback interface so the session service can deliver login and
 * socket-close results through onResultReady. Registration happens in onServiceConnected and is
 * undone in onDestroy or onServiceDisconnected.
 */
public class CompanionUtilPassCodeActivity extends CompanionUtilBaseActivity implements ICompanionUtilSessionServiceCallback {

    private static final String TAG = "CompanionUtilPassCodeActivity";
    /**
     * Bundle key of the int extra that finishResult puts into the result intent; it is 0 on cancel
     * or success and an error detail otherwise.
     */
    static final String KEY_ERROR_DETAIL = "errorDetail";

    /**
     * Message codes for MyHandler; MSG_RESULT_LOGIN and MSG_SOCKET_CLOSE come from service
     * callbacks, and this activity posts the other two itself.
     */
    private static final int	MSG_RESULT_LOGIN	= 1;
    private static final int MSG_LOGIN_TIMER       = 2; //!< ログイン完了チェック
    private static final int	MSG_SOCKET_CLOSE	= 3;
    private static final int MSG_LAYOUT_UPDATE     = 4; //!< 画面回転

    /**
     * Compared with String.length() in isValidInputText, where the int is widened to float, so
     * only a length of exactly 4 passes.
     */
    private static final float VALID_PASSCODE_LENGTH = 4;
    /**
     * Values of mState; stateTransition stores STATE_TERMINATE for any other target value.
     */
    protected static final int STATE_ENTER_PASSCODE = 0;
    protected static final int STATE_LOGIN_PROCESSING = 1;
    protected static final int STATE_LOGIN_ERROR = 2;
    protected static final int STATE_TERMINATE = 3;

    /**
     * One slot per passcode field in field order, with 0 marking an empty slot. The fields show
     * only asterisks, so this array is the only copy of the typed digits, and the layout rebuild
     * restores from it.
     */
    char[] mInputChars = {0, 0, 0, 0};

    /** ログイン失敗後の再試行中フラグ */
    boolean mFailRetry = false;

    private CompanionUtilServerData mServerData = null;

    /**
     * Stays -1 until the service connects and the first transition to STATE_ENTER_PASSCODE runs,
     * so lifecycle code that checks for a specific state does nothing before then.
     */
    private int mState = -1;

    /**
     * Created on the main thread together with the activity, so every message it handles runs on
     * the main thread.
     */
    private final MyHandler mHandler = new MyHandler(this);

    /**
     * Non-null while the login error dialog is shown; showLoginError checks it so a second dialog
     * is never opened.
     */
    private AlertDialog mLoginFailDialog;

    /** ログインタイムアウト */
    private static final int LOGIN_TIMEOUT = 60 * 1000;

    /**
     * Set only while in STATE_LOGIN_PROCESSING and released and nulled when leaving for input,
     * error or termination, which is why the lifecycle forwards check it for null.
     */
    protected CompanionUtilProgressHorizontalView mProgressView;

    private EditText mEditText1;
    private EditText mEditText2;
    private EditText mEditText3;
    private EditText mEditText4;

    private TextView mInstructionView;
    private TextView mInstructionWarningView;

    /**
     * Latest window focus; the deferred runnable in onWindowFocusChanged reads this field when it
     * runs, not the value passed at the call.
     */
    private boolean mHasFocus = false;

    private ICompanionUtilSessionService mSessionServiceIf;
    private boolean mIsBound = false;

    /** システムCompanionアプリIDフラグ */
    private boolean mIsSystemCompanion = false;

    /**
     * Detail that finishResult returns on the login failure paths: the raw result code in the
     * system companion case, otherwise the value from CompanionUtilResult.convertErrorCode.
     */
    private int mErrorDetail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setStatusBarFullScreenDialogColor();
        //記録されたリソースがCompanionアプリのものか判定
        if((CompanionUtilStoreApplicationInfo.getInstance().getInfo() & 0x0f) == 0){
            // Set when the low four bits of the stored info are all zero; onLoginResult then
            // finishes at once on a final error instead of showing a dialog.
            mIsSystemCompanion = true;
        }else{
            mIsSystemCompanion = false;
        }

        Intent intent = new Intent(this, CompanionUtilSessionService.class);
        // The screen has no content until onServiceConnected makes the first state transition. The
        // bound flag is set right after the call, so onDestroy always unbinds.
        bindService(intent, mConnection, BIND_AUTO_CREATE);
        mIsBound = true;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the input screen is rebuilt on a configuration change. Earlier pending rebuilds are
        // removed so at most one is queued, and MyHandler rebuilds only if the state still matches
        // the one stored in msg.obj when the message runs.
        if (mState == STATE_ENTER_PASSCODE) {
            Message msg = mHandler.obtainMessage();
            msg.what = MSG_LAYOUT_UPDATE;
            msg.obj = STATE_ENTER_PASSCODE;
            mHandler.removeMessages(MSG_LAYOUT_UPDATE);
            mHandler.sendMessage(msg);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        this.mHasFocus = hasFocus;
        // Posts the check instead of running it now, so the keyboard is requested after the focus
        // change has finished; mHasFocus is read again at run time, so a focus loss in between
        // cancels the request.
        Handler handler = new Handler();
        handler.sendMessage(Message.obtain(handler, new Runnable() {
            @Override
            public void run() {
                if (CompanionUtilPassCodeActivity.this.mHasFocus) {
                    if (mState == STATE_ENTER_PASSCODE) {
                        showSoftInput();
                    }
                }
            }
        }));
    }

    /**
     * Also reached from the toolbar navigation button, which passes null for the view.
     */
    public void onButtonCancelClick(View view) {
        CompanionUtilLogUtil.d(TAG, "onButtonCancelClick");

        finishResult(Activity.RESULT_CANCELED);
    }

    public void onClickPasscodeArea(View view) {
        CompanionUtilLogUtil.d(TAG, "onClickPasscodeArea");
        showSoftInput();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event){

        // Consumes the back key on its down event and finishes as cancelled, so the default back
        // handling never runs.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finishResult(Activity.RESULT_CANCELED);
            return true;

        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mState == STATE_ENTER_PASSCODE) {
            hideSoftInput();
        }

        // A pause that is not a finish keeps the 60-second login timer running, so a login started
        // before the pause still times out.
        if (this.isFinishing()) {
            /* Activity終了時のみ、ログイン完了タイマーを停止 */
            mHandler.removeMessages(MSG_LOGIN_TIMER);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mProgressView != null) {
            mProgressView.onStop();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mProgressView != null) {
            mProgressView.onStart();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mProgressView != null) {
            mProgressView.onDestroy();
        }

        // Unregister before unbinding, so the service stops calling back into this activity. The
        // binding is released even when no service reference is held.
        if (mSessionServiceIf != null) {
            mSessionServiceIf.unregisterCallback(this);
            mSessionServiceIf = null;
        }
        if (mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }

        // Drops every pending message so none is delivered after the activity is destroyed.
        mHandler.removeMessages(MSG_RESULT_LOGIN);
        mHandler.removeMessages(MSG_LOGIN_TIMER);
        mHandler.removeMessages(MSG_SOCKET_CLOSE);
        mHandler.removeMessages(MSG_LAYOUT_UPDATE);
    }

    @Override
    public void finish() {
        // finishResult sets STATE_TERMINATE before it calls here, so this branch runs only when
        // finish is reached some other way; either way the session is force-closed at most once.
        if (mState != STATE_TERMINATE) {
            stateTransition(STATE_TERMINATE);

            if (mSessionServiceIf != null) {
                mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
            }
        }
        super.finish();
    }

    /**
     * Forwards service results to mHandler instead of handling them here, so the login logic runs
     * on the main thread. Codes other than login and socket close are ignored.
     */
    @Override
    public void onResultReady(int recvCommand, Object obj) {
        CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + recvCommand + "]");

        Message msg = mHandler.obtainMessage();

        switch (recvCommand) {
            case CompanionUtilSessionService.CALLBACK_RESULT_LOGIN:
                msg.what = MSG_RESULT_LOGIN;
                msg.obj = obj;
                mHandler.sendMessage(msg);
                break;

            case CompanionUtilSessionService.CALLBACK_RESULT_SOCKET_CLOSE:
                msg.what = MSG_SOCKET_CLOSE;
                msg.obj = obj;
                mHandler.sendMessage(msg);
                break;
        }
    }


    //
    // private
    //

    /**
     * ログイン失敗後など、ワーニングを表示するかどうかの判定を行う
     */
    private void updateWarning() {
        // Runs on the first keystroke after a failed login: it swaps the warning shown by
        // stateTransition back to the normal instruction and clears the flag, so this happens only
        // once.
        if (mFailRetry) {
            mFailRetry = false;
            mInstructionView.setVisibility(View.VISIBLE);
            mInstructionWarningView.setVisibility(View.GONE);
        }
    }

    /**
     * Setting the content view discards the old views. The progress view is released for input, and
     * for processing released and looked up again.
     */
    protected void setMyContentView(final int state){		/// 状態に合わせてLayoutを切り替える

        // Each setContentView replaces the whole view tree, so callers must look views up again
        // afterwards, as stateTransition does. Any other state leaves the current layout in place.
        switch(state){
            case STATE_ENTER_PASSCODE:
                setContentView(R_layout("companionutil_layout_activity_passcode_input"));
                if (mProgressView != null) {
                    mProgressView.onDestroy();
                    mProgressView = null;
                }
                break;

            case STATE_LOGIN_PROCESSING:
                setContentView(R_layout("companionutil_layout_activity_passcode_processing"));
                // a rebuild, e.g. after rotation, releases the progress view it replaces
                if (mProgressView != null) {
                    mProgressView.onDestroy();
                }
                mProgressView = (CompanionUtilProgressHorizontalView) findViewById(R_id("com_ralverio_companionutil_id_login_processing_loading_image"));
                break;

        }
    }

    /**
     * 指定された状態に遷移する
     */
    private void stateTransition(int toState) {
        // fromState is used only by the error and terminate cases, which hide the keyboard when
        // leaving the input screen.
        int fromState = mState;
        mState = toState;

        switch (mState) {
            case STATE_ENTER_PASSCODE: {
                /* PASSCODE入力画面に今の状態を反映して遷移する */
                setMyContentView(toState);

                // toolbarをセット
                Toolbar toolbar = (Toolbar) findViewById(R_id("com_ralverio_companionutil_toolbar"));
                if (toolbar != null) {
                    setSupportActionBar(toolbar);
                    // Needs mServerData to be set; onServiceConnected makes the first transition
                    // only when getServerData returned non-null.
                    toolbar.setTitle(mServerData.getName());
                    // ボタンのリスナの設定を行う
                    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onButtonCancelClick(null);
                        }
                    });
                }

                // 入力欄のEditTextを取得
                mEditText1 = (EditText)findViewById(R_id("com_ralverio_companionutil_id_passcode_edit_text1"));
                mEditText2 = (EditText)findViewById(R_id("com_ralverio_companionutil_id_passcode_edit_text2")) ;
                mEditText3 = (EditText)findViewById(R_id("com_ralverio_companionutil_id_passcode_edit_text3"));
                mEditText4 = (EditText)findViewById(R_id("com_ralverio_companionutil_id_passcode_edit_text4"));

                mInstructionView = (TextView)findViewById(R_id("com_ralverio_companionutil_id_passcode_instruction"));
                mInstructionWarningView = (TextView)findViewById(R_id("com_ralverio_companionutil_id_passcode_warning"));

                // リスナ登録

                mEditText1.addTextChangedListener(new PasscodeTextWatcher(1, mEditText1, mEditText2));
                // Each watcher gets its 1-based index and the next field to focus; the fourth has
                // no next field, so focus stays on it.
                mEditText2.addTextChangedListener(new PasscodeTextWatcher(2, mEditText2, mEditText3));
                mEditText3.addTextChangedListener(new PasscodeTextWatcher(3, mEditText3, mEditText4));
                mEditText4.addTextChangedListener(new PasscodeTextWatcher(4, mEditText4, null));

                // Each key listener gets the field before it for the DEL handling; the first field
                // has none.
                mEditText1.setOnKeyListener(new PasscodeOnKeyListener(mEditText1, null));
                mEditText2.setOnKeyListener(new PasscodeOnKeyListener(mEditText2, mEditText1));
                mEditText3.setOnKeyListener(new PasscodeOnKeyListener(mEditText3, mEditText2));
                mEditText4.setOnKeyListener(new PasscodeOnKeyListener(mEditText4, mEditText3));

                // After a failed login that allows a retry, the warning replaces the instruction
                // until updateWarning runs on the next keystroke.
                if (mFailRetry) {
                    mInstructionView.setVisibility(View.GONE);
                    mInstructionWarningView.setVisibility(View.VISIBLE);
                } else {
                    mInstructionView.setVisibility(View.VISIBLE);
                    mInstructionWarningView.setVisibility(View.GONE);
                }

                mEditText1.requestFocus();

                // Restoring a saved digit through setText fires that field's watcher, which stores
                // the digit again, replaces it with an asterisk and moves focus on. Example: after
                // rotation with {'1','2',0,0}, fields one and two show asterisks and focus ends on
                // field three.
                if (mInputChars[0] != 0) {
                    mEditText1.setText(String.valueOf(mInputChars[0]));
                }
                if (mInputChars[1] != 0) {
                    mEditText2.setText(String.valueOf(mInputChars[1]));
                }
                if (mInputChars[2] != 0) {
                    mEditText3.setText(String.valueOf(mInputChars[2]));
                }
                if (mInputChars[3] != 0) {
                    mEditText4.setText(String.valueOf(mInputChars[3]));
                }

                showSoftInput();
                break;
            }
            case STATE_LOGIN_PROCESSING: {
                // Hides the keyboard before the content view is replaced, while the input fields
                // are still attached and have a valid window token.
                hideSoftInput();
                setMyContentView(toState);

                // toolbarをセット
                Toolbar toolbar = (Toolbar) findViewById(R_id("com_ralverio_companionutil_toolbar"));
                if (toolbar != null) {
                    setSupportActionBar(toolbar);
                    toolbar.setTitle(mServerData.getName());
                    // ボタンのリスナの設定を行う
                    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onButtonCancelClick(null);
                        }
                    });
                }

                // レイアウト設定
                if (mProgressView != null) {
                    // setMyContentView has just looked up this progress view; here it is reset,
                    // shown and started on each entry into processing.
                    mProgressView.initialize();
                    mProgressView.setVisibility(View.VISIBLE);
                    mProgressView.onStart();
                }
                break;
            }

            case STATE_LOGIN_ERROR:
            case STATE_TERMINATE:
                // Both end states release the progress view; the keyboard is hidden only when
                // leaving the input screen.
                if (mProgressView != null) {
                    mProgressView.onDestroy();
                    mProgressView = null;
                }

                /* PASSCODE入力中に遷移した場合 */
                if (fromState == STATE_ENTER_PASSCODE) {
                    hideSoftInput();
                }

                break;

            default: {
                // An unknown target state is stored as STATE_TERMINATE, so after this call mState
                // holds one of the four constants.
                mState = STATE_TERMINATE;
            }
        }
    }

    private void showSoftInput() {

        // The fields are null until the first input screen is built, for example when focus
        // changes before the service connects, and then nothing happens.
        if (mEditText1 == null || mEditText2 == null || mEditText3 == null || mEditText4 == null) {
            return;
        }

        // Uses whichever field has focus and falls back to the first; SHOW_FORCED asks for the
        // keyboard even without a tap on a field.
        final View view = mEditText1.isFocused() ? mEditText1 : mEditText2.isFocused() ? mEditText2 : mEditText3.isFocused() ? mEditText3 : mEditText4.isFocused() ? mEditText4 : mEditText1;
        final InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }

    private void hideSoftInput() {
        if (mEditText1 == null || mEditText2 == null || mEditText3 == null || mEditText4 == null) {
            return;
        }

        final View view = mEditText1.isFocused() ? mEditText1 : mEditText2.isFocused() ? mEditText2 : mEditText3.isFocused() ? mEditText3 : mEditText4.isFocused() ? mEditText4 : mEditText1;
        final InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding needs only a window token, so the same focused-field choice as in showSoftInput
        // is enough.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void onInputTextDone() {
        if (mState == STATE_ENTER_PASSCODE) {

            // Empty slots become NUL characters, so the string is always four characters long and
            // the digit pattern rejects it until every slot is filled. Example: {'1','2',0,0}
            // fails, while {'1','2','3','4'} gives "1234" and starts a login.
            String inputText = new String(mInputChars);

            // バリデーションチェック
            if (isValidInputText(inputText)) {
                requestLogin(inputText);
            }
        }
    }

    /**
     * ログイン結果処理
     *
     * @param resultObj 結果のパラメータ
     */
    private void onLoginResult(Object resultObj) {

        // The object from the service callback is read as a CompanionUtilPacketLoginResult, and
        // the timeout and socket paths build one of the same type.
        int result = ((CompanionUtilPacketLoginResult)resultObj).getResult();

        // Results that arrive after termination are ignored. Outside processing only code 2051
        // gets through, which is what onLoginTimeout and onSocketDisconnected send. Example: a
        // socket close while the user is still typing reaches the default branch, which ends the
        // screen or shows the error dialog.
        if (mState == STATE_TERMINATE) {
            return;

        } else if ((mState != STATE_LOGIN_PROCESSING)
                && (result != 2051)) {
            return;
        }

        // Each handled result cancels the timeout, so a late MSG_LOGIN_TIMER cannot report a
        // second failure.
        mHandler.removeMessages(MSG_LOGIN_TIMER);

        switch (result) {
            // Code 0 finishes with RESULT_OK, code 24 goes back to input for another try, and any
            // other code is a final error.
            case 0:
                /* ログイン成功 */
                finishResult(RESULT_OK);
                break;

            case 24: {
                /* ログインエラー、PASSCODE再入力 */
                showLoginErrorRetry(result);
                break;
            }

            default: {
                /* ログインエラー */
                if (mIsSystemCompanion) {
                    // For the flag set in onCreate, finishes at once with result code 3 and the
                    // raw code as detail, without a dialog.
                    mErrorDetail = result;
                    finishResult(3, mErrorDetail);
                } else {
                    showLoginError(result);
                }
                break;
            }

        }
    }

    /**
     ログイン結果処理(ログインタイムアウト)<br>
     */
    private void onLoginTimeout() {
        // Reuses the result path with code 2051 and a second argument of 0, so a timeout is
        // handled like any final login error.
        onLoginResult(new CompanionUtilPacketLoginResult(2051, 0));
    }

    /**
     ソケット切断結果処理<br>
     */
    private void onSocketDisconnected() {
        // Sends the same result as the timeout, so a socket close is handled the same way.
        onLoginResult(new CompanionUtilPacketLoginResult(2051, 0));
    }

    /**
     * Called only from onInputTextDone once all four digits pass validation. It moves to
     * processing first, so later keystrokes no longer start logins, then starts the login and a
     * 60-second timer that MyHandler turns into onLoginTimeout.
     */
    private void requestLogin(String passCode) {
        /* 状態を変更する */
        stateTransition(STATE_LOGIN_PROCESSING);

        /* PASSCODE保持 */
        CompanionUtilStoreAccount appAccount = CompanionUtilStoreAccount.getInstance();
        // The passcode is stored in the account singleton, with the pin code overwritten beside
        // it, before the retry-login command is sent to the service.
        appAccount.setPinCode("");
        appAccount.setPassCode(passCode);

        /* ログイン実行 */
        mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_RETRY_LOGIN, null);

        /* ログイン完了タイマー起動 */
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_LOGIN_TIMER), LOGIN_TIMEOUT);
    }

    private void showLoginErrorRetry(int errorCode) {
        mFailRetry = true;
        // A new array is all zeros, so the rebuilt input screen starts with four empty fields.
        mInputChars = new char[4];

        /* 状態を変更する */
        stateTransition(STATE_ENTER_PASSCODE);
    }

    private void showLoginError(int errorCode) {

        // Guards against a second dialog, for example if a socket close with code 2051 arrives
        // while the error dialog is already shown.
        if(mLoginFailDialog == null) {
            /* 状態を変更する */
            stateTransition(STATE_LOGIN_ERROR);

            String message = CompanionUtilLogUtilErrorString.getStringForLogin(this, errorCode);
            // Example: a timeout during processing arrives here with code 2051, and the detail
            // returned is whatever convertErrorCode gives for that code.
            mErrorDetail = CompanionUtilResult.convertErrorCode(errorCode);

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CompanionUtil_Theme_DialogAlert);
            builder.setMessage(message);
            builder.setPositiveButton(getResources().getString(R_string("com_ralverio_companionutil_msg_ok")), new AlertDialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int position) {
                    // The OK button and cancelling the dialog end the activity the same way:
                    // dismiss, clear the reference, then finish with result code 3 and the saved
                    // detail.
                    if(mLoginFailDialog != null){
                        mLoginFailDialog.dismiss();
                        mLoginFailDialog = null;
                    }
                    finishResult(3, mErrorDetail);
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    if(mLoginFailDialog != null){
                        mLoginFailDialog.dismiss();
                        mLoginFailDialog = null;
                    }
                    finishResult(3, mErrorDetail);
                }
            });
            // The dialog is shown only while the activity is not finishing; otherwise
            // mLoginFailDialog stays null.
            if(!isFinishing()) {
                mLoginFailDialog = builder.show();
            }
        }
    }

    private boolean isValidInputText(String inputText) {
        if (inputText == null) {
            return false;
        }

        // Accepts only the ASCII digits 0 to 9, and only exactly four of them; null was rejected
        // above.
        return inputText.matches("^[\\u0030-\\u0039]+$") && inputText.length() == VALID_PASSCODE_LENGTH;
    }

    private void finishResult(int result){
        // The success and cancel paths return an error detail of 0.
        finishResult(result, 0);
    }

    private void finishResult(int result, int errorDetail){
        // Runs only once, because the state switches to STATE_TERMINATE first, so later calls and
        // the finish override skip their work.
        if (mState != STATE_TERMINATE){
            CompanionUtilLogUtil.i(TAG, "finishResult");
            stateTransition(STATE_TERMINATE);

            // Only results other than RESULT_OK force-close the session; a successful login leaves
            // it open.
            if(result != Activity.RESULT_OK){
                if (mSessionServiceIf != null) {
                    mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
                }
            }
            final Intent intent = new Intent();
            final Bundle bundle = new Bundle();
            bundle.putInt(KEY_ERROR_DETAIL, errorDetail);
            intent.putExtras(bundle);
            setResult(result, intent);
            finish();
        }
    }


    //
    // service IF
    //

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            CompanionUtilLogUtil.d(TAG, "onServiceConnected");
            // Casts the binder to the service's own binder class, which works only when the
            // service runs in this process.
            mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder)service).getService();
            if(mSessionServiceIf == null) {
                CompanionUtilLogUtil.e(TAG, "getService() is failed");
                return;
            }

            // Registers the callback before the first transition. Without server data the toolbar
            // has no title to show, so the activity finishes with result code 3 and a fixed
            // detail.
            mSessionServiceIf.registerCallback(CompanionUtilPassCodeActivity.this);
            mServerData = mSessionServiceIf.getServerData();
            if (mServerData != null) {
                stateTransition(STATE_ENTER_PASSCODE);
            } else {
                CompanionUtilLogUtil.e(TAG, "fail to get ServerData");
                finishResult(3, -2131228415);
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");
            // After a disconnect mSessionServiceIf is null, so MyHandler drops every later message
            // and finish and onDestroy skip their service calls.
            if (mSessionServiceIf != null) {
                mSessionServiceIf.unregisterCallback(CompanionUtilPassCodeActivity.this);
                mSessionServiceIf = null;
            }
        }
    };


    //
    // inner class
    //

    private static class MyHandler extends Handler {

        /**
         * The weak reference lets the activity be garbage-collected while a delayed timer message
         * is still queued.
         */
        private final WeakReference<CompanionUtilPassCodeActivity> mActivity;

        public MyHandler(CompanionUtilPassCodeActivity activity) {
            mActivity = new WeakReference<CompanionUtilPassCodeActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CompanionUtilLogUtil.i(TAG, "what[" + msg.what + "]");

            CompanionUtilPassCodeActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            // Drops messages once the activity is finishing or the service is gone, so no result
            // handling runs against a closing screen.
            if (activity.isFinishing()) {
                return;
            }
            if (activity.mSessionServiceIf == null) {
                return;
            }

            switch(msg.what) {
                case MSG_RESULT_LOGIN:
                    activity.onLoginResult(msg.obj);
                    break;
                case MSG_LOGIN_TIMER:
                    activity.onLoginTimeout();
                    break;
                case MSG_SOCKET_CLOSE:
                    activity.onSocketDisconnected();
                    break;
                case MSG_LAYOUT_UPDATE:
                    // Rebuilds only if the state still matches the one recorded in
                    // onConfigurationChanged; the Integer is unboxed for the comparison.
                    if (activity.mState == (Integer)msg.obj){
                        activity.stateTransition(((Integer) msg.obj).intValue());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * An inner class, so it can write mInputChars and call the activity's warning, lookup and
     * login methods.
     */
    private class PasscodeTextWatcher implements TextWatcher {
        int mIndex;
        EditText mOwnEditText;
        EditText mNextEditText;

        /**
         * Set just before the field's own text is replaced with an asterisk, so the notification
         * from that replacement is skipped and the asterisk is never stored as a digit.
         */
        boolean mSkipOnTextChangedTrig = false;

        public PasscodeTextWatcher(int index, EditText ownEditText, EditText nextEditText) {
            mIndex = index;
            mOwnEditText = ownEditText;
            mNextEditText = nextEditText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            CompanionUtilLogUtil.d(TAG, "afterTextChanged:" + s.toString());

            if (mSkipOnTextChangedTrig) {
                mSkipOnTextChangedTrig = false;
                return;
            }

            updateWarning();

            // Looks up the asterisk image by name with the 1-based index appended, so fields one
            // to four map to asterisk views one to four.
            final int asteriskId = CompanionUtilPassCodeActivity.this.getResources().getIdentifier("com_ralverio_companionutil_id_passcode_asterisk" + mIndex, "id", CompanionUtilPassCodeActivity.this.getPackageName());
            ImageView asteriskView = (ImageView) findViewById(asteriskId);

            // An empty field clears its slot and hides its asterisk; the DEL handling in
            // PasscodeOnKeyListener removes a digit through this branch.
            if (s.length() == 0) {
                // 文字数が0→backkey
                mInputChars[mIndex-1] = 0;
                asteriskView.setVisibility(View.INVISIBLE);
            } else {

                // Keeps only the first character; the field then shows a single asterisk with the
                // cursor after it.
                mInputChars[mIndex-1] = s.charAt(0);

                // 入力文字を保持し、表示は*に置き換える(置き換えによる再通知はスキップする)
                mSkipOnTextChangedTrig = true;
                mOwnEditText.setText("*");
                asteriskView.setVisibility(View.VISIBLE);
                mOwnEditText.setSelection(1);

                if (mNextEditText != null) {
                    mNextEditText.requestFocus();
                }

                // Called after every stored character, but it starts a login only when all four
                // slots hold digits.
                onInputTextDone();
            }
        }
    }

    /**
     * Static, holding only the two fields it was given; it handles key events on one passcode
     * field.
     */
    private static class PasscodeOnKeyListener implements View.OnKeyListener {
        EditText mOwnEditText;
        EditText mPrevEditText;

        public PasscodeOnKeyListener(EditText ownEditText, EditText prevEditText) {
            mOwnEditText = ownEditText;
            mPrevEditText = prevEditText;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // DEL is never consumed, so the field also handles the key itself.
            boolean consume = false;
            switch (keyCode) {
                case KeyEvent.KEYCODE_DEL:
                    // Here mPrevEditText is the previous field. On release of DEL, that field is
                    // cleared, which sets its slot to 0 via its watcher, and focus moves back to
                    // it. The first field has no previous field.
                    if (event.getAction() == KeyEvent.ACTION_UP && mOwnEditText.isFocused() && mPrevEditText != null) {
                        // UPで次の入力欄に空を入れてフォーカスを移す
                        mPrevEditText.setText("");
                        mPrevEditText.requestFocus();
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                // Consumes left and right keys so the cursor cannot be moved by them within or
                // between fields.
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // 左右方向キーは無効にする
                    consume = true;
                break;
            }

            return consume;
        }
    }
}
