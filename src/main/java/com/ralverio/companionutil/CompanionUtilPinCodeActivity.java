/*
 * Collects an eight-character PIN and drives a login through the bound session service. The screen
 * moves through four states held in mState: PIN entry, login processing, login error and
 * terminate. The layout is rebuilt on each move into entry or processing, and again on a
 * configuration change by replaying the current state. Service callbacks come in through
 * onResultReady and are reposted to MyHandler, which also delivers a 60-second login timer. The
 * timeout and socket-close paths both feed onLoginResult a synthetic result. Most exits go through
 * finishResult, which returns an error detail extra and, unless the result is OK, tells the
 * service to force-close.
 */
package com.ralverio.companionutil;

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
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * PinCodeActivity.
 */
public class CompanionUtilPinCodeActivity extends CompanionUtilBaseActivity implements ICompanionUtilSessionServiceCallback{

    /**
     * Bundle key under which finishResult stores the error detail int in the result intent; the
     * value is 0 when the one-argument finishResult is used.
     */
    static final String KEY_ERROR_DETAIL = "errorDetail";

    /**
     * State.input pincode
     */
    protected static final int STATE_ENTER_PINCODE = 0;

    /**
     * State.login processing
     */
    protected static final int STATE_LOGIN_PROCESSING = 1;

    /**
     * State.login error
     */
    protected static final int STATE_LOGIN_ERROR = 2;

    /**
    * State.finish()
    */
    protected static final int STATE_TERMINATE = 3;

    /**
     * Message codes handled by MyHandler: a login result and a socket close forwarded from
     * onResultReady, and the timer posted by requestLogin.
     */
    private static final int MSG_RESULT_LOGIN = 1;
    private static final int MSG_LOGIN_TIMER = 2;
    private static final int MSG_SOCKET_CLOSE = 3;
    /**
     * Delay in milliseconds before MSG_LOGIN_TIMER fires: 60 * 1000 = 60000, one minute after
     * requestLogin.
     */
    private static final int LOGIN_TIMEOUT = 60 * 1000;

    /**
     * isValidInputText compares the int length against this float, so only a text of exactly 8
     * characters passes.
     */
    private static final float VALID_PINCODE_LENGTH = 8.0f;

    private static final String TAG = "CompanionUtilPinCodeActivity";
    protected CompanionUtilProgressHorizontalView mProgressView;

    /**
     * Latest text of the PIN field, kept so that a rebuilt entry layout after rotation can refill
     * it. It starts empty, so the send button starts disabled, and it is reset to empty after a
     * retry dialog closes.
     */
    private String mInputPincode = "";
    private Button mButtonDone;
    private EditText mEditText;
    /**
     * Non-null while an error dialog shown by this activity is up; both show methods check it, so
     * a second failing result cannot stack a second dialog.
     */
    private AlertDialog mLoginFailDialog;
    /**
     * Detail returned with a failing result, either the raw result code or the value converted by
     * CompanionUtilResult.convertErrorCode.
     */
    private int mErrorDetail;

    private ICompanionUtilSessionService mSessionServiceIf;
    /**
     * Set right after bindService, so onDestroy unbinds exactly once, even if onServiceConnected
     * never ran.
     */
    private boolean mIsBound = false;
    private CompanionUtilServerData mServerData = null;
    /**
     * Stays -1 until the service connects. stateTransition turns any unknown value into
     * STATE_TERMINATE, so a configuration change before the connection ends in that state.
     */
    protected int mState = -1;
    /**
     * Created while the activity is being constructed, so its messages are handled on that same
     * thread.
     */
    private final MyHandler mHandler = new MyHandler(this);
    private boolean mIsSystemCompanion = false;
    /**
     * Latest window focus, read by the runnable posted in onWindowFocusChanged, so the keyboard is
     * shown only if focus is still held when it runs.
     */
    private boolean mHasFocus = false;

    /**
     * The cast to the service's binder class relies on the service handing back that local binder.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            CompanionUtilLogUtil.d(TAG, "onServiceConnected");
            CompanionUtilSessionService.SessionServiceBinder binder =
                    (CompanionUtilSessionService.SessionServiceBinder) service;

            // A null service leaves the activity in its initial state with no callback registered
            // and no layout shown.
            mSessionServiceIf = binder.getService();
            if (mSessionServiceIf == null) {
                CompanionUtilLogUtil.e(TAG, "getService() is failed");
                return;
            }

            //Register CallBack
            mSessionServiceIf.registerCallback(CompanionUtilPinCodeActivity.this);
            mServerData = mSessionServiceIf.getServerData();
            if (mServerData != null) {
                // The first PIN screen is built here rather than in onCreate because the toolbar
                // title needs mServerData.
                stateTransition(STATE_ENTER_PINCODE);
            } else {
                CompanionUtilLogUtil.e(TAG, "fail to get ServerData");
                // Without server data the activity ends with result code 3 and a fixed detail
                // value.
                finishResult(3, -2131228415);
            }
        }

        // Drops the callback and the reference; MyHandler then discards any queued message,
        // because it needs mSessionServiceIf.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");
            if (mSessionServiceIf != null) {
                mSessionServiceIf.unregisterCallback(CompanionUtilPinCodeActivity.this);
                mSessionServiceIf = null;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set No Title Bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // set Window Color
        setStatusBarFullScreenDialogColor();

        // Remember whether this is the system companion
        if ((CompanionUtilStoreApplicationInfo.getInstance().getInfo() & 0xF) == 0) {
            // Low four bits of the stored application info being zero marks the system companion.
            // For it, unhandled login codes end the activity with the code as detail instead of
            // showing a dialog.
            mIsSystemCompanion = true;
        } else {
            mIsSystemCompanion = false;
        }

        // Bind to the session service
        Intent i = new Intent(this, CompanionUtilSessionService.class);
        // Binding is asynchronous, so the PIN layout appears only once onServiceConnected moves to
        // STATE_ENTER_PINCODE.
        this.bindService(i, mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        //It is necessary to control IME by yourself.
        //Because, virtual keyboard appears automatically whenever screen rotates,
        // without an intention
        if (mState == STATE_ENTER_PINCODE) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }

        // Replaying the current state rebuilds the layout for the new configuration. In entry, the
        // saved mInputPincode refills the field, and because oldState equals newState the keyboard
        // is not forced open again.
        stateTransition(mState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        //Activate IME
        mHasFocus = hasFocus;

        // Posting defers the keyboard request until after this focus change has been processed.
        // The runnable checks mHasFocus and mState only when it runs.
        final Handler handler = new Handler();
        Message msg = Message.obtain(handler, new Runnable() {
            @Override
            public void run() {
                if (mHasFocus) {
                    if (mState == STATE_ENTER_PINCODE) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
                    }
                }
            }
        });
        handler.sendMessage(msg);
    }

    /**
     * Also called by the toolbar navigation button in the entry and processing layouts.
     */
    public void onButtonCancelClick(View view) {
        CompanionUtilLogUtil.d(TAG, "onButtonCancelClick");
        // Close Activity
        finishResult(RESULT_CANCELED);
    }

    public void onButtonSendClick(View view) {
        CompanionUtilLogUtil.d(TAG, "onButtonSendClick");

        onInputTextDone();
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is handled on key down and consumed, so the default back handling never runs as
        // well.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                finishResult(RESULT_CANCELED);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mEditText != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }

        // Unregisters the timer for this activity.
        if (isFinishing()) {
            mHandler.removeMessages(MSG_LOGIN_TIMER);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Forwards the lifecycle so the progress animation follows the activity's visibility; the
        // field is null outside the processing state.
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
        // Unregisters from the service before unbinding, then removes all three message kinds so
        // MyHandler never calls into this destroyed activity.
        super.onDestroy();
        if (mSessionServiceIf != null) {
            mSessionServiceIf.unregisterCallback(this);
            mSessionServiceIf = null;
        }
        // Released even when no service reference is held.
        if (mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }
        mHandler.removeMessages(MSG_RESULT_LOGIN);
        mHandler.removeMessages(MSG_LOGIN_TIMER);
        mHandler.removeMessages(MSG_SOCKET_CLOSE);
        if (mProgressView != null) {
            mProgressView.onDestroy();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        CompanionUtilLogUtil.i(TAG, "X:" + event.getX()+ ",Y:" + event.getY());

        // A touch that reaches the activity hides the keyboard while the PIN is being entered.
        if (mState == STATE_ENTER_PINCODE) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void finish() {
        // Paths that set STATE_TERMINATE first, such as finishResult and the passcode hand-off,
        // skip the force-close here. Any other call to finish still closes the session.
        if (mState != STATE_TERMINATE) {
            stateTransition(STATE_TERMINATE);
            if (mSessionServiceIf != null) {
                mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE,null);
            }
        }
        super.finish();
    }

    @Override
    public void onResultReady(int cmd, Object result) {
        CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + cmd + "]");
        // A message is taken for every callback but sent only for the two handled command codes;
        // other codes are ignored.
        Message msg = mHandler.obtainMessage();
        switch (cmd) {
            case CompanionUtilSessionService.CALLBACK_RESULT_LOGIN: {
                msg.what = MSG_RESULT_LOGIN;
                msg.obj = result;
                mHandler.sendMessage(msg);
                break;
            }
            case CompanionUtilSessionService.CALLBACK_RESULT_SOCKET_CLOSE: {
                msg.what = MSG_SOCKET_CLOSE;
                msg.obj = result;
                mHandler.sendMessage(msg);
                break;
            }
        }
    }

    /**
     * Only the entry and processing states have layouts; other states keep whatever view is
     * showing.
     */
    protected void setMyContentView(int state) {
        if (state == STATE_ENTER_PINCODE) {
            setContentView(R_layout("companionutil_layout_activity_pincode_input"));
            if (mProgressView != null) {
                mProgressView.onDestroy();
                mProgressView = null;
            }
        } else if (state == STATE_LOGIN_PROCESSING) {
            setContentView(R_layout("companionutil_layout_activity_pincode_processing"));
            // a rebuild, e.g. after rotation, releases the progress view it replaces
            if (mProgressView != null) {
                mProgressView.onDestroy();
            }
            // The progress view lives inside the processing layout, so it is looked up again after
            // every rebuild.
            mProgressView = (CompanionUtilProgressHorizontalView)findViewById(R_id("com_ralverio_companionutil_id_login_processing_loading_image"));
        }
    }

    /**
     * This method is called internally to control state transition.
     */
    private void stateTransition(int newState) {
        // Kept to tell a real state change from a replay, which decides whether the keyboard is
        // forced open.
        int oldState = mState;
        mState = newState;

        switch (mState) {
            case STATE_ENTER_PINCODE : {
                setMyContentView(newState);
                Toolbar toolbar =
                        (Toolbar) findViewById(R_id("com_ralverio_companionutil_toolbar"));
                if (toolbar != null) {
                    setSupportActionBar(toolbar);
                    toolbar.setTitle(mServerData.getName());
                    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onButtonCancelClick(null);
                        }
                    });
                }
                mEditText = (EditText)findViewById(R_id("com_ralverio_companionutil_id_pincode_edit_text"));
                // The watcher is attached after setText on the new field, so restoring the text
                // does not pass through it; the cursor is put at the end.
                mEditText.setText(mInputPincode);
                mEditText.setSelection(mInputPincode.length());
                mEditText.setOnEditorActionListener(new PincodeEditorAction());
                mEditText.addTextChangedListener(new PincodeTextWatcher());

                mButtonDone = (Button) findViewById(R_id("com_ralverio_companionutil_id_send_button"));
                // Enables send only if the restored text already has the valid length.
                if (isValidInputText(mInputPincode)){
                    mButtonDone.setEnabled(true);
                } else {
                    mButtonDone.setEnabled(false);
                }

                mEditText.requestFocus();
                // Forcing the keyboard only on a real move into entry keeps a rotation replay from
                // opening it.
                if (oldState != STATE_ENTER_PINCODE) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
                }
                break;
            }
            case STATE_LOGIN_PROCESSING : {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                // mEditText was set by the entry layout, which requestLogin always passes through
                // before reaching this state.
                imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);

                setMyContentView(newState);
                Toolbar toolbar =
                        (Toolbar) findViewById(R_id("com_ralverio_companionutil_toolbar"));
                if (toolbar != null) {
                    setSupportActionBar(toolbar);
                    toolbar.setTitle(mServerData.getName());
                    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onButtonCancelClick(null);
                        }
                    });
                }

                // The progress view is reset and restarted on each pass, including a rotation
                // replay during processing.
                if (mProgressView != null) {
                    mProgressView.initialize();
                    mProgressView.setVisibility(View.VISIBLE);
                    mProgressView.onStart();
                }
                break;
            }
            // No layout change: the processing screen stays behind the error dialog, and only its
            // progress view is released.
            case STATE_LOGIN_ERROR: {
                if (mProgressView != null) {
                    mProgressView.onDestroy();
                    mProgressView = null;
                }
                break;
            }
            case STATE_TERMINATE: {
                if (mProgressView != null) {
                    mProgressView.onDestroy();
                    mProgressView = null;
                }
                break;
            }
            default: {
                // Unknown states, such as the initial -1, collapse into STATE_TERMINATE without
                // touching the views.
                mState = STATE_TERMINATE;
                break;
            }
        }
    }

    /**
     * Reached from the send button and the keyboard action. It does nothing outside PIN entry, so
     * a second tap after a login starts is ignored, and text of the wrong length is ignored.
     */
    private void onInputTextDone() {
        if (mEditText == null) {
            return;
        }

        if (mState != STATE_ENTER_PINCODE) {
            return;
        }

        String inputText = mEditText.getText().toString();
        if (isValidInputText(inputText)) {
            //Close IME
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);

            // Disable EditText
            mEditText.setEnabled(false);
            mEditText.setFocusable(false);

            requestLogin(inputText);
        }
    }

    private void onLoginResult(Object result) {
        // The result is cast to CompanionUtilPacketLoginResult, so the service must pass that
        // type.
        CompanionUtilPacketLoginResult recvPacket = (CompanionUtilPacketLoginResult)result;
        int recvCode = recvPacket.getResult();
        if (mState == STATE_TERMINATE) {
            return;
        }
        // Results outside STATE_LOGIN_PROCESSING are dropped except code 2051, the code the
        // timeout and socket-close paths create. A socket close during entry or on the error
        // screen therefore still ends the activity or shows an error.
        if (mState != STATE_LOGIN_PROCESSING && recvCode != 2051) {
            return;
        }

        // Any accepted result cancels the pending timer, so it cannot deliver a second result.
        mHandler.removeMessages(MSG_LOGIN_TIMER);
        switch (recvCode) {
            case 0: {
                // With RESULT_OK, finishResult sends no force-close command.
                finishResult(RESULT_OK);
                break;
            }
            case 22: {
                //Go PassCode Activity
                Intent intent = new Intent(this, CompanionUtilPassCodeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // FORWARD_RESULT passes the passcode screen's result to this activity's caller.
                // STATE_TERMINATE is set first, so finish() sends no force-close.
                intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(intent);
                stateTransition(STATE_TERMINATE);
                this.finish();
                break;
            }
            case 26: {
                // Codes 26 and 23 let the user try again; code 23 also gets its own message in
                // showLoginErrorRetry.
                showLoginErrorRetry(recvCode);
                break;
            }
            case 23 :{
                //Failed to login
                showLoginErrorRetry(recvCode);
                break;
            }
            default :{
                // Example: with the system companion flag and code 2051 from a timeout, the
                // activity ends with result code 3 and detail 2051; otherwise an error dialog
                // shows the code's message.
                if(mIsSystemCompanion) {
                    mErrorDetail = recvCode;
                    finishResult(3, mErrorDetail);
                } else {
                    // Show Login Error
                    showLoginError(recvCode);
                }
            }
        }
    }

    private void onLoginTimeout() {
        // The timeout is handled as a result with code 2051, so it takes onLoginResult's default
        // branch.
        onLoginResult(new CompanionUtilPacketLoginResult(2051, 0));
    }

    private void onSocketDisconnected() {
        onLoginResult(new CompanionUtilPacketLoginResult(2051, 0));
    }

    private void requestLogin(String pinCode) {
        // Switches to the processing layout before anything else. The PIN is stored and any
        // earlier passcode cleared in the shared account store before the service is asked to
        // retry the login.
        stateTransition(STATE_LOGIN_PROCESSING);

        //Set PinCode
        CompanionUtilStoreAccount storeAccount = CompanionUtilStoreAccount.getInstance();
        storeAccount.setPinCode(pinCode);
        storeAccount.setPassCode("");

        //Request Login to CompanionUtilService
        mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_RETRY_LOGIN, null);

        //Set LoginTimer
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_LOGIN_TIMER), LOGIN_TIMEOUT);
    }

    /**
     * Show error Dialog that lets the user enter the pincode again.
     */
    private void showLoginErrorRetry(int errorCode) {

        // Both ways out of this dialog clear the saved PIN and build a fresh entry layout. Because
        // oldState is STATE_LOGIN_ERROR, the keyboard is then forced open again.
        if(mLoginFailDialog == null) {
            // change state to handle orientation change while displaying dialog.
            stateTransition(STATE_LOGIN_ERROR);

            String errorMessage = CompanionUtilLogUtilErrorString.getStringForLogin(this, errorCode);
            if (errorCode == 23) {
                errorMessage = getResources().getString(R_string("com_ralverio_companionutil_msg_comp_error_wrong_number_entered"));
            }
            mErrorDetail = CompanionUtilResult.convertErrorCode(errorCode);

            AlertDialog.Builder builder = new AlertDialog.Builder(this,
                    R.style.CompanionUtil_Theme_DialogAlert);
            builder.setMessage(errorMessage);
            builder.setPositiveButton(getResources().getString(R_string("com_ralverio_companionutil_msg_ok")),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dismissAlertDialog();
                            mInputPincode = "";
                            mLoginFailDialog = null;
                            stateTransition(STATE_ENTER_PINCODE);
                        }
                    });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    dismissAlertDialog();
                    mInputPincode = "";
                    mLoginFailDialog = null;
                    stateTransition(STATE_ENTER_PINCODE);
                }
            });

            // While finishing, no dialog is shown and mLoginFailDialog stays null.
            if(!isFinishing()) {
                mLoginFailDialog = builder.show();
            }
        }
    }

    /**
     * Show error Dialog.
     */
    private void showLoginError(int errorCode) {

        // Both ways out of this dialog end the activity with result code 3 and the converted error
        // detail.
        if(mLoginFailDialog == null) {
            // change state to handle orientation change while displaying dialog.
            stateTransition(STATE_LOGIN_ERROR);

            String errorMessage = CompanionUtilLogUtilErrorString.getStringForLogin(this, errorCode);

            mErrorDetail = CompanionUtilResult.convertErrorCode(errorCode);

            AlertDialog.Builder builder = new AlertDialog.Builder(this,
                    R.style.CompanionUtil_Theme_DialogAlert);
            builder.setMessage(errorMessage);
            builder.setPositiveButton(getResources().getString(R_string("com_ralverio_companionutil_msg_ok")),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dismissAlertDialog();
                            finishResult(3, mErrorDetail);
                        }
                    });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    dismissAlertDialog();
                    finishResult(3, mErrorDetail);
                }
            });

            if(!isFinishing()) {
                mLoginFailDialog = builder.show();
            }
        }
    }

    /**
     * Clearing the field here lets the next failing result show a new dialog.
     */
    private void dismissAlertDialog() {
        if (mLoginFailDialog != null) {
            mLoginFailDialog.dismiss();
            mLoginFailDialog = null;
        }
    }

    private boolean isValidInputText(String text) {
        // Only length is checked and null fails; for example, "abcdefg" (7) fails and "abcdefgh"
        // (8) passes.
        return (text != null && text.length() == VALID_PINCODE_LENGTH);
    }

    private void finishResult(int resultCode) {
        finishResult(resultCode, 0);
    }

    private void finishResult(int resultCode, int errorDetail) {
        // Don't call finishResult() more than once.
        if (mState == STATE_TERMINATE) {
            return;
        }
        CompanionUtilLogUtil.i(TAG, "finishResult");
        // Entering STATE_TERMINATE before finish() stops the finish override from sending its own
        // force-close, so a RESULT_OK exit sends none at all.
        stateTransition(STATE_TERMINATE);

        // The service command is skipped when resultCode == RESULT_OK.
        if (resultCode != RESULT_OK) {
            if (mSessionServiceIf != null) {
                mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
            }
        }

        Intent intent = new Intent();
        Bundle bundle  = new Bundle();
        // The detail always travels in the result bundle, and it is 0 when the one-argument form
        // was used.
        bundle.putInt(KEY_ERROR_DETAIL,  errorDetail);
        intent.putExtras(bundle);

        setResult(resultCode, intent);
        finish();
    }

    /**
     * Holds the activity weakly, so a queued message such as the 60 s timer does not keep a
     * destroyed activity alive. Messages are dropped once the activity is gone, finishing, or
     * without a service.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<CompanionUtilPinCodeActivity> mActivity;

        public MyHandler(CompanionUtilPinCodeActivity activity) {
            mActivity = new WeakReference<CompanionUtilPinCodeActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CompanionUtilLogUtil.i(TAG, "what[" + msg.what + "]");
            CompanionUtilPinCodeActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }

            if (activity.isFinishing()) {
                return;
            }

            if (activity.mSessionServiceIf == null) {
                return;
            }

            switch (msg.what) {
                case MSG_RESULT_LOGIN: {
                    activity.onLoginResult(msg.obj);
                    break;
                }
                case MSG_LOGIN_TIMER: {
                    activity.onLoginTimeout();
                    break;
                }
                case MSG_SOCKET_CLOSE: {
                    activity.onSocketDisconnected();
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Keeps mInputPincode in step with the field and enables send only at exactly 8 characters.
     */
    private class PincodeTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // do nothing
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // do nothing
        }

        @Override
        public void afterTextChanged(Editable s) {
            CompanionUtilLogUtil.d(TAG, "afterTextChanged:length=" + s.length());
            mInputPincode = s.toString();
            if (isValidInputText(mInputPincode)) {
                mButtonDone.setEnabled(true);
            } else {
                mButtonDone.setEnabled(false);
            }
        }
    }

    private class PincodeEditorAction implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            CompanionUtilLogUtil.d(TAG, "onEditorAction:" + "actionId = " + actionId
                    + " event = " + ((event == null) ? "null" : event));
            // An Enter key event, or any editor action other than IME_NULL, counts as a send
            // request, and returning true consumes it.
            if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                    || actionId != EditorInfo.IME_NULL) {
                CompanionUtilLogUtil.d(TAG, "onEditorAction check");
                onInputTextDone();
                return true;
            }
            return false;
        }
    }
}
