/*
 * Runs a sign-in through an OAuth client, then loads the signed-in account, and returns the
 * outcome to the caller as a CompanionUtilSigninData extra. onCreate binds the session service.
 * onServiceConnected registers this activity as its callback and checks runtime permissions. Once
 * they are granted, sign-in starts: either the normal flow or the another-user flow, depending on
 * mRequestCode. The account-manager callback builds a token and checks its digest, then
 * AccountLoadTask fetches the account; every success, cancel or error ends in finishResult. mMode
 * records the phase and decides how error codes are built, while a Handler spins a loading image
 * every 40 ms between onStart and onStop.
 */
package com.ralverio.companionutil;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.ralverio.companionutil.web.CompanionUtilAccount;
import com.ralverio.companionutil.web.CompanionUtilAccountClient;
import com.ralverio.companionutil.web.CompanionUtilNpAccountManagerResult;
import com.ralverio.companionutil.web.CompanionUtilOAuthClient;
import com.ralverio.companionutil.web.CompanionUtilOAuthToken;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Set;

public class CompanionUtilSigninActivity extends CompanionUtilBaseActivity implements ICompanionUtilSessionServiceCallback,
        ActivityCompat.OnRequestPermissionsResultCallback {

    private final static String TAG = "CompanionUtilSigninActivity";

    /** message for delay */
    private final static int MSG_PROGRESS_TIMER = 1;
    /** rotate delay */
    private final static int PROGRESS_TIMER = 40;
    /** rotate degree */
    private final static int PROGRESS_ROTATE_DEGREE = 12;

    /**
     * Drives the spinner timer; it lives as long as the activity, and its messages are removed in
     * onStop and onDestroy.
     */
    private final MyHandler mHandler = new MyHandler(this);
    /**
     * Starts as UNKNOWN, which getErrorDetail and setPsnError(int, int) treat the same as OAUTH
     * through their default branches.
     */
    private Mode mMode = Mode.UNKNOWN;
    private CompanionUtilOAuthClient mOAuthClient;
    private CompanionUtilAccountClient mAccountClient;
    /**
     * Holds one of 261 to 264 once onCreate runs; the value 262 makes doSignin take the
     * another-user path.
     */
    private int mRequestCode = 0;
    /**
     * Grows by PROGRESS_ROTATE_DEGREE on every tick, so 30 ticks of 40 ms turn the image a full
     * 360 degrees in 1.2 seconds.
     */
    private float mDegree = 0;
    /**
     * Decoded lazily on the first tick that finds the image view, then reused by later ticks.
     */
    private Bitmap mLoadingBitmap;
    /**
     * Non-null only while the error dialog is showing; onErrorOccurred checks it so that only one
     * dialog can be open at a time.
     */
    private AlertDialog mFailDialog;
    /**
     * Set in onServiceConnected and cleared in terminate or onServiceDisconnected; terminate does
     * its cleanup only while this is set.
     */
    private ICompanionUtilSessionService mSessionServiceIf;
    /**
     * Tracks whether this activity holds the binding, so unbindService runs at most once per
     * bindService.
     */
    private boolean mIsBound = false;
    /**
     * Last error code recorded; it is shown in the error dialog text and passed back to the caller
     * by finishResult.
     */
    private int mPsnError = 0;

    /**
     * Kept so terminate can cancel an account fetch that is still running.
     */
    private AccountLoadTask mAccountLoadTask;

    private final static int REQUEST_PERMISSION_FOR_SIGNIN = 100;

    /**
     * Static, and it holds the activity only weakly, so queued timer messages do not keep a
     * destroyed activity in memory.
     */
    private static class MyHandler extends Handler {

        private final WeakReference<CompanionUtilSigninActivity> mActivity;

        private MyHandler(CompanionUtilSigninActivity activity) {
            mActivity = new WeakReference<CompanionUtilSigninActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CompanionUtilSigninActivity activity = mActivity.get();
            if (activity == null) {
                // do nothing
                return;
            }

            // Dropping the tick here ends the timer chain, because only rotateProgressImage posts
            // the next message.
            if (activity.isFinishing()) {
                // do nothing
                return;
            }

            switch (msg.what) {
                case MSG_PROGRESS_TIMER:
                    activity.rotateProgressImage();
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        CompanionUtilLogUtil.v(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mOAuthClient = CompanionUtilOAuthClient.INSTANCE;
        // The account client is built from a configured name; the OAuth client is one shared
        // instance.
        mAccountClient = new CompanionUtilAccountClient(new CompanionUtilNpConfig().getNpName(CompanionUtilSigninActivity.this));

        // get parameter from intent
        int requestCode = getIntent().getIntExtra("request_code", 261);
        // A missing extra yields 261, and any value outside 261 to 264 also falls back to 261.
        switch (requestCode) {
            case 261:
            case 262:
            case 263:
            case 264:
                mRequestCode = requestCode;
                break;
            default:
                mRequestCode = 261;
                break;
        }

        // An intent carrying a data URI is refused at once: the activity finishes cancelled,
        // without binding the service or showing a layout.
        if (getIntent().getData() == null) {
            bindService(
                    new Intent(this, CompanionUtilSessionService.class),
                    mConnection, Context.BIND_AUTO_CREATE);
            // Set right after binding so terminate knows to unbind, even if the service has not
            // connected yet.
            mIsBound = true;

            setStatusBarColor();
            setContentView(R_layout("companionutil_layout_activity_signin"));

            // set the toolbar
            final Toolbar toolbar = (Toolbar) findViewById(R_id("com_ralverio_companionutil_toolbar"));
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The toolbar's navigation button behaves like the cancel button.
                        onButtonCancelClick(null);
                    }
                });
            }
        } else {
            finishResult(RESULT_CANCELED, -2131228415, 0);
        }

    }
    @Override
    protected void onPause() {

        CompanionUtilLogUtil.v(TAG, "onPause");

        super.onPause();

        // Cleans up as soon as the activity is finishing, so callbacks and the binding are
        // released before onDestroy. The second call from onDestroy finds the flags cleared and
        // does nothing.
        if (this.isFinishing()) {
            terminate();
        }
    }

    @Override
    protected void onStop() {
        CompanionUtilLogUtil.v(TAG, "onStop");

        super.onStop();

        // The spinner stops while the activity is not visible.
        mHandler.removeMessages(MSG_PROGRESS_TIMER);

    }

    @Override
    protected void onStart() {
        CompanionUtilLogUtil.v(TAG, "onStart");

        super.onStart();

        // Removing any queued tick before posting keeps a single timer chain; two chains would
        // make the image spin twice as fast.
        mHandler.removeMessages(MSG_PROGRESS_TIMER);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PROGRESS_TIMER), PROGRESS_TIMER);
    }

    @Override
    protected void onDestroy() {

        CompanionUtilLogUtil.v(TAG, "onDestroy");

        super.onDestroy();

        mHandler.removeMessages(MSG_PROGRESS_TIMER);

        terminate();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Back is handled on key-down as a cancel, and the event is not passed on to the
        // superclass.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finishResult(RESULT_CANCELED, 0, 0);
            return false;
        }

        return super.dispatchKeyEvent(event);
    }

    public void onButtonCancelClick(View v) {

        CompanionUtilLogUtil.d(TAG, "onButtonCancelClick");

        finishResult(RESULT_CANCELED, 0, 0);
    }

    @Override
    public void onResultReady(int resultId, Object resultData) {
        // Results pushed by the session service are only logged; the sign-in flow does not depend
        // on them.
        CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + resultId + "]");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean isGranted = CompanionUtilRuntimePermissionUtils.verifyPermissions(grantResults);
        // isNeverAskAgain is only logged and does not change the outcome.
        boolean isNeverAskAgain = CompanionUtilRuntimePermissionUtils.isAlreadySetNeverAskAgain(this, permissions);

        CompanionUtilLogUtil.i(TAG,
                "onRequestPermissionsResult[" + requestCode + "][" + isGranted + "][" + isNeverAskAgain + "]");

        switch (requestCode) {
            case REQUEST_PERMISSION_FOR_SIGNIN:
                // Granted permissions continue exactly as preparePermissions does; a denial
                // finishes with result code 6 and the error detail for the current mode.
                if (isGranted) {
                    mOAuthClient.setup(this);
                    doSignin();
                } else {
                    finishResult(6, getErrorDetail(), 0);
                }
                break;
        }
    }

    private void rotateProgressImage() {

        // rotation image
        ImageView progress = (ImageView) findViewById(R_id("com_ralverio_companionutil_id_phone_loading_image_view"));
        if (progress != null) {
            if (mLoadingBitmap == null) {
                mLoadingBitmap = BitmapFactory.decodeResource(getResources(),
                        R_drawable("companionutil_drawable_podracer_loading_blue"));
            }

            int oldWidth = mLoadingBitmap.getWidth();
            int oldHeight = mLoadingBitmap.getHeight();
            float newWidth = progress.getWidth();
            float newHeight = progress.getHeight();

            Matrix m = new Matrix();
            // Rotates about the bitmap's own centre, then scales the bitmap to fill the view. For
            // example, a 100x100 bitmap in a 200x200 view turns about (50, 50) and is then scaled
            // by 2.
            m.postRotate(mDegree, (float) oldWidth / 2, (float) oldHeight / 2);
            m.postScale(newWidth / oldWidth, newHeight / oldHeight);

            mDegree = mDegree + PROGRESS_ROTATE_DEGREE;

            // MATRIX scale type is required, or the view ignores the image matrix.
            progress.setScaleType(ImageView.ScaleType.MATRIX);
            progress.setImageMatrix(m);
        }

        // Reposts unconditionally, so the chain runs until onStop or onDestroy removes the message
        // or the handler sees the activity finishing.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PROGRESS_TIMER), PROGRESS_TIMER);

    }

    /**
     * Chooses the detail code from the phase: LOGIN has its own value, while OAUTH and UNKNOWN
     * share the default.
     */
    private int getErrorDetail() {
        int errorDetail = -2131228159;
        switch (mMode) {
            case LOGIN:
                errorDetail = -2131227903;
                break;
            case OAUTH:
            default:
                break;
        }
        return errorDetail;
    }

    private void setPsnError(final CompanionUtilNpAccountManagerResult result) {
        // An HTTP status code that is not zero takes priority; the reason code is used only when
        // no HTTP status was reported.
        int psnError = result.getReasonCode();
        int versaErrorHttpStatusCode = result.getVersaErrorHttpStatusCode();
        int versaErrorCode = result.getVersaErrorCode();
        if (versaErrorHttpStatusCode != 0) {
            setPsnError(versaErrorHttpStatusCode, versaErrorCode);
        } else {
            mPsnError = psnError;
        }
    }

    private void setPsnError(final int httpstatus, final int error) {
        // The same status and error pair is encoded differently by phase: the account-fetch phase
        // (LOGIN) uses the server-error encoder, and the other phases use the auth-server encoder.
        switch (mMode) {
            case LOGIN:
                mPsnError = CompanionUtilSceServerError.SCE_SERVER_ERROR_SERVER_JSON_CODE(error, httpstatus);
                break;
            case OAUTH:
            default:
                mPsnError = CompanionUtilSceServerError.SCE_AUTH_SERVER_ERROR_SERVER_JSON_CODE(error, httpstatus);
                break;
        }
    }

    private void setPsnError(final int psnError) {
        mPsnError = psnError;
    }

    private int getPsnError() {
        return mPsnError;
    }

    /**
     * Cleanup only runs while the session service interface is set, except the unbind, which runs
     * whenever the binding is held. Because both are cleared at the end, the calls from onPause and
     * onDestroy unbind only once. After onServiceDisconnected, only the unbind runs here.
     */
    private void terminate() {
        if (mSessionServiceIf != null) {
            if (mAccountLoadTask != null) {
                // Cancelling with interruption stops the fetch, and AsyncTask then calls
                // onCancelled instead of onPostExecute, so no result is delivered.
                mAccountLoadTask.cancel(true);
                mAccountLoadTask = null;
            }
            if (mFailDialog != null) {
                mFailDialog.dismiss();
                mFailDialog = null;
            }

            if (mMode == Mode.OAUTH) {
                // A request is pending in the OAuth client only during the OAUTH phase.
                mOAuthClient.cancel();
            }
            // unset callback
            mSessionServiceIf.unregisterCallback(this);
            mSessionServiceIf = null;
        }
        if (mIsBound) {
            // unbind services
            unbindService(mConnection);
            mIsBound = false;
        }
    }

    private void onErrorOccurred(final boolean toSignout) {
        // Appends the code as eight uppercase hex digits. For example, 255 becomes "(C-000000FF)",
        // and a negative code is shown in its 32-bit two's-complement form.
        String message = getResources().getString(R_string("com_ralverio_companionutil_msg_error_occurred")) + "\n";
        String error = "(C-" + String.format(Locale.ENGLISH, "%08x", getPsnError()).toUpperCase(Locale.ENGLISH) + ")";
        onErrorOccurred(message + error, toSignout);
    }

    private void onErrorOccurred(final String message, final boolean toSignout) {
        // A second error that arrives while a dialog is open is dropped, and the first dialog's
        // action still applies.
        if (mFailDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CompanionUtil_Theme_DialogAlert);
            builder.setMessage(message);
            // OK and cancel do the same thing: clear the dialog, then either restart as another
            // user or finish with result code 3 and the recorded codes.
            builder.setPositiveButton(
                    getResources().getString(R_string("com_ralverio_companionutil_msg_ok")),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mFailDialog != null) {
                                mFailDialog.dismiss();
                                mFailDialog = null;
                            }
                            if (toSignout) {
                                doSigninAsAnotherUserProcess();
                            } else {
                                finishResult(3,
                                        getErrorDetail(), getPsnError());
                            }
                        }
                    });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (mFailDialog != null) {
                        mFailDialog.dismiss();
                        mFailDialog = null;
                    }
                    if (toSignout) {
                        doSigninAsAnotherUserProcess();
                    } else {
                        finishResult(3,
                                getErrorDetail(), getPsnError());
                    }
                }
            });

            // Nothing is shown once the activity is finishing, and mFailDialog stays null in that
            // case.
            if (!isFinishing())
                mFailDialog = builder.show();
        }
    }

    /**
     * loginValue serves as both the activity result code and the error field in the returned data;
     * for example, a user cancel returns RESULT_CANCELED with both codes at 0.
     */
    private void finishResult(final int loginValue, final int errorDetail, final int psnError) {
        CompanionUtilLogUtil.i(TAG, "finishResult");

        Intent intent = new Intent();
        CompanionUtilSigninData signinData = new CompanionUtilSigninData();
        signinData.setError(loginValue);
        signinData.setDetailError(errorDetail);
        signinData.setPsnError(psnError);

        intent.putExtra("SigninData", signinData);
        setResult(loginValue, intent);


        finish();
    }

    private void doSignin() {
        try {
            // Every request code except 262 takes the normal flow.
            if (mRequestCode != 262) {
                doSigninProcess();
            } else {
                doSigninAsAnotherUserProcess();
            }
        } catch (ActivityNotFoundException ignore) {
            // The launching PSN Sign-in Request failed because no matching activity is found
            CompanionUtilLogUtil.e(TAG, "doSignin: No Activity");
            // Error code 0 is recorded, so the dialog reads "(C-00000000)" and then finishes with
            // result code 3.
            setPsnError(0);
            onErrorOccurred(false);
        }
    }

    private void doSigninProcess() {
        // Entering OAUTH makes later errors use the auth-server encoding and the OAUTH detail
        // code.
        mMode = Mode.OAUTH;
        mOAuthClient.signin(CompanionUtilStoreInitialInfo.getInstance().getClientId(), CompanionUtilStoreInitialInfo.getInstance().getClientSecret(), mSigninCallback, mSigninExceptionCallback);
    }

    private void doSigninAsAnotherUserProcess() {
        // Closes the current session only when the service is connected; the stores are cleared
        // either way.
        if (mSessionServiceIf != null) {
            CompanionUtilLogUtil.d(TAG, "doSigninAsAnotherUserProcess SERVICE_COMMAND_FORCE_CLOSE");
            mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
        }
        // The stored token, account and digest are wiped, so the account-id and digest checks that
        // follow start fresh.
        CompanionUtilStoreToken.getInstance().clear();
        CompanionUtilStoreAccount.getInstance().clear();
        CompanionUtilOAuthClient.clearDigest(getApplicationContext());

        // Set to 262 so that any retry through doSignin, such as the low-power retry, stays on the
        // another-user path.
        mRequestCode = 262;
        mMode = Mode.OAUTH;
        mOAuthClient.signinWithAnotherUser(CompanionUtilStoreInitialInfo.getInstance().getClientId(), CompanionUtilStoreInitialInfo.getInstance().getClientSecret(), mSigninCallback, mSigninExceptionCallback);
    }

    private void doAfterSigninProcess(CompanionUtilOAuthToken token) {
        // Switching to LOGIN before the fetch means fetch errors use the server-error encoding and
        // the LOGIN detail code.
        mMode = Mode.LOGIN;
        mAccountLoadTask = new AccountLoadTask();
        mAccountLoadTask.execute(token);
    }

    /**
     * doInBackground records the error code and signoutOnFailure, then returns null on failure;
     * onPostExecute reads those fields on the main thread to choose the dialog.
     */
    private class AccountLoadTask extends AsyncTask<CompanionUtilOAuthToken, Void, CompanionUtilAccount> {
        private final String TAG = AccountLoadTask.class.getSimpleName();

        private boolean signoutOnFailure;
        private CompanionUtilOAuthToken token;
        @Override
        protected CompanionUtilAccount doInBackground(CompanionUtilOAuthToken... tokens) {
            CompanionUtilLogUtil.i(TAG, "doInBackground");
            CompanionUtilAccount account = null;
            try {
                // Only HTTP error responses set this to true; network and other I/O failures leave
                // it false, so their dialog finishes rather than signing out.
                signoutOnFailure = false;
                token = tokens[0];
                // Any exception caught below leaves account null, which onPostExecute treats as
                // failure.
                account = mAccountClient.getAccount(token.accessToken);
            }  catch (UnknownHostException e) {
                // Name resolution failed
                CompanionUtilLogUtil.w(TAG, e.getClass() + " : " + e.getMessage());
                setPsnError(-2131228665);
            } catch (SocketException e) {
                // Failed to connected
                CompanionUtilLogUtil.w(TAG, e.getClass() + " : " + e.getMessage());
                setPsnError(-2131228666);
            } catch (SocketTimeoutException e) {
                // Request timeout
                CompanionUtilLogUtil.w(TAG, e.getClass() + " : " + e.getMessage());
                setPsnError(-2131228668);
            } catch (CompanionUtilHttpResponseLoginException e) {
                // HTTP other error on login
                // with signout process
                CompanionUtilLogUtil.w(TAG, e.getClass() + " : " + e.getMessage());
                signoutOnFailure = true;
                setPsnError(e.getStatusCode(), e.getErrorCode());
            } catch (CompanionUtilHttpResponseException e) {
                // HTTP other error
                // with signout process
                CompanionUtilLogUtil.w(TAG, e.getClass() + " : " + e.getMessage());
                signoutOnFailure = true;
                setPsnError(e.getStatusCode(), e.getErrorCode());
            } catch (IOException e) {
                // Others IO error
                CompanionUtilLogUtil.w(TAG, e.getClass() + " : " + e.getMessage());
                setPsnError(-2131228415);
            }

            return account;
        }

        @Override
        protected void onCancelled() {
            CompanionUtilLogUtil.i(TAG, "onCancelled");
        }

        @Override
        protected void onPostExecute(CompanionUtilAccount account) {
            CompanionUtilLogUtil.i(TAG, "onPostExecute:" + account);
            if (account == null) {
                // failure

                if (CompanionUtilManager.isNetworkConnected(getApplicationContext())) {
                    onErrorOccurred(signoutOnFailure);
                } else {
                    onErrorOccurred(false);
                }
            } else {
                // success
                CompanionUtilStoreToken storeToken = CompanionUtilStoreToken.getInstance();
                CompanionUtilStoreAccount storeAccount = CompanionUtilStoreAccount.getInstance();

                // If a stored account id differs from the fetched one, the whole sign-in restarts
                // as another user. With no stored id, the fetched account is accepted.
                if ((storeAccount.getmAccountId() != null) &&
                        !storeAccount.getmAccountId().equals(account.mAccountId)) {
                    doSigninAsAnotherUserProcess();
                } else {
                    // The token, digest and account are saved only here, after the fetch succeeded
                    // and the account matched.
                    storeToken.setToken(token);
                    CompanionUtilOAuthClient.setDigest(getApplicationContext(), token.digest);
                    storeAccount.setAccount(account);
                    finishResult(RESULT_OK,
                            0, 0);
                }
            }
        }
    }

    /**
     * Maps exceptions from starting sign-in to error codes by their class, then shows a dialog
     * that finishes with result code 3.
     */
    private final CompanionUtilSigninExceptionCallback mSigninExceptionCallback = new CompanionUtilSigninExceptionCallback() {
        @Override
        public void callbackCall(Exception e) {
            int psnError;
            if (e instanceof PackageManager.NameNotFoundException) {
                // sign-in package not found
                psnError = -2131227391;
            } else if (e instanceof SecurityException) {
                // signature validation failed
                psnError = -2131227390;
            } else {
                // other sign-in error
                psnError = -2131227387;
            }

            setPsnError(psnError);
            onErrorOccurred(false);
        }
    };

    private final AccountManagerCallback<Bundle> mSigninCallback = new AccountManagerCallback<Bundle>() {

        @Override
        public void run(AccountManagerFuture<Bundle> future) {

            try {
                // Results that arrive after the activity began finishing are ignored.
                if (CompanionUtilSigninActivity.this.isFinishing()) {
                    return;
                }

                CompanionUtilNpAccountManagerResult sceAccountManagerResult
                        = new CompanionUtilNpAccountManagerResult();
                sceAccountManagerResult.parse(future);

                // A cancel finishes at once without a dialog, because the caller gets the result
                // code.
                if (sceAccountManagerResult.isCanceled()) {
                    // Canceled
                    // Need not error handling because the result processing for the Activity.
                    finishResult(RESULT_CANCELED, 0, 0);
                    return;

                } else {
                    // set the error
                    setPsnError(sceAccountManagerResult);

                    if (sceAccountManagerResult.getHasIntent()) {
                        // start to confirm the authorization screen
                        CompanionUtilLogUtil.w(TAG, "need to signin with UI");
                        // The silent attempt needs user interaction, so the normal sign-in flow is
                        // started again.
                        doSigninProcess();
                        return;
                    } else if (sceAccountManagerResult.isServiceGone()) {
                        // PSN service outage
                        onErrorOccurred(getResources().getString(R_string("com_ralverio_companionutil_msg_error_psn_closed")), false);
                        return;
                    } else if (sceAccountManagerResult.isMaintenance()) {
                        // PSN service outage (maintenance)
                        onErrorOccurred(getResources().getString(R_string("com_ralverio_companionutil_msg_error_psn_maintenance")), false);
                        return;
                    } else if (sceAccountManagerResult.isUnResolvableFailed()) {
                        // unresolvable failure, sign in again as another user
                        onErrorOccurred(true);
                        return;
                    } else if (sceAccountManagerResult.isFailed()) {
                        // sign-in failure
                        if (sceAccountManagerResult.isLowPowerConsumption()) {
                            // Switches the SSO type to 0 and retries through doSignin, which
                            // routes by mRequestCode.
                            CompanionUtilOAuthClient.INSTANCE.changeSsoTypes(0);
                            doSignin();
                            return;
                        } else {
                            // An ordinary failure falls through to the error dialog at the end of
                            // run, using the code recorded above.
                            CompanionUtilLogUtil.w(TAG, "signin failed:" + sceAccountManagerResult.toString());
                        }
                    } else {
                        // got to signin successfully
                        CompanionUtilOAuthToken token = new CompanionUtilOAuthToken();
                        token.accessToken = sceAccountManagerResult.getAccessToken();
                        token.idToken = sceAccountManagerResult.getIdToken();
                        token.expirationDate = sceAccountManagerResult.getExpirationDate();
                        token.digest = sceAccountManagerResult.getDigest();

                        // The digest is checked against the stored one; if it does not match, the
                        // stores are cleared and sign-in restarts as another user, instead of
                        // fetching the account.
                        if (CompanionUtilOAuthClient.isMatchDigest(getApplicationContext(), token.digest)) {
                            doAfterSigninProcess(token);
                        } else {
                            doSigninAsAnotherUserProcess();
                        }
                        return;

                    }
                }

            } catch (AuthenticatorException e) {
                CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
                // Exceptions thrown while reading the future record their own codes and reach the
                // same dialog at the end.
                setPsnError(-2131227389);
            } catch (IOException e) {
                CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
                setPsnError(-2131227388);
            }

            onErrorOccurred(false);
        }
    };

    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            CompanionUtilLogUtil.d(TAG, "onServiceConnected");
            // cast the IBinder to get the session service instance
            CompanionUtilSessionService.SessionServiceBinder binder = (CompanionUtilSessionService.SessionServiceBinder) service;
            // Relies on the binder being the session service's own binder class; the cast assumes
            // the service runs in this process.
            mSessionServiceIf = binder.getService();
            if (mSessionServiceIf == null) {
                // Returns without registering or starting sign-in, so the activity stays on its
                // loading screen.
                CompanionUtilLogUtil.e(TAG, "getService() is failed");
                return;
            }

            // set callback
            mSessionServiceIf.registerCallback(CompanionUtilSigninActivity.this);

            // Sign-in begins only here, so it always waits for the session service to connect.
            preparePermissions();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");
            // mIsBound stays true, so terminate still unbinds later.
            if (mSessionServiceIf != null) {
                // unset callback
                mSessionServiceIf.unregisterCallback(CompanionUtilSigninActivity.this);
                mSessionServiceIf = null;
            }
        }
    };

    /**
     * Phase of the flow: OAUTH while the OAuth client is working, LOGIN while the account is
     * fetched.
     */
    private enum Mode {
        UNKNOWN,
        OAUTH,
        LOGIN;
    }

    private void preparePermissions() {
        // The OAuth client decides which permissions it needs.
        Set<String> permissions = mOAuthClient.getRequiredRuntimePermissions(this);

        // check some permissions here
        if (CompanionUtilRuntimePermissionUtils.checkSelfPermissions(this, permissions)) {
            mOAuthClient.setup(this);
            doSignin();
        } else {
            if (CompanionUtilRuntimePermissionUtils.enableRuntimePermission(this)) {
                CompanionUtilRuntimePermissionUtils.requestPermissions(this, permissions, REQUEST_PERMISSION_FOR_SIGNIN);
            } else {
                finishResult(6, getErrorDetail(), 0);
            }
        }
    }
}
