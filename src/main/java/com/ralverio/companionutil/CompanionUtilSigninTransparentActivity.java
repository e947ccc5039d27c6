/*
 * Runs a sign-in flow behind a transparent screen and returns the outcome to the caller as a
 * result Intent. Started without a data URI, it binds a session service. Once connected, it checks
 * runtime permissions and tries a silent OAuth sign-in. On success, a background task loads the
 * account, and then the token and account are stored. Failures become an error code in mPsnError,
 * shown in a dialog, or hand off to a visible sign-in activity that forwards its result. mMode
 * records the current stage, which picks the error codes and the cleanup, and while started a
 * handler turns a loading image one step per 40 ms tick.
 */
package com.ralverio.companionutil;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * Registers itself with the bound session service through the service callback interface, and
 * receives the answer to the permission request made in preparePermissions.
 */
public class CompanionUtilSigninTransparentActivity extends CompanionUtilBaseLegacyActivity implements
        ICompanionUtilSessionServiceCallback,
        ActivityCompat.OnRequestPermissionsResultCallback {

    private final static String TAG = CompanionUtilSigninTransparentActivity.class.getSimpleName();
    /**
     * Degrees added per animation frame; at one frame per 40 ms timer tick a full turn takes 30
     * ticks, about 1.2 seconds.
     */
    private static final int PROGRESS_ROTATE_DEGREE = 12;

    private static final int PROGRESS_TIMER = 40;

    private static final int MSG_PROGRESS_TIMER = 1;

    /**
     * onRequestPermissionsResult acts only on results carrying this code.
     */
    private static final int REQUEST_PERMISSION_FOR_SIGNIN = 100;

    /**
     * Non-null only while an error dialog is showing; onErrorOccurred uses it to avoid a second
     * dialog, and terminate dismisses it.
     */
    private AlertDialog mFailDialog;
    /**
     * The handler holds the activity only weakly, so queued timer messages do not keep a finished
     * activity reachable.
     */
    private final MyHandler mHandler = new MyHandler(this);

    /**
     * Set in onServiceConnected and cleared by terminate or onServiceDisconnected; terminate
     * treats non-null as meaning the callback is still registered and per-flow cleanup is still
     * due.
     */
    private ICompanionUtilSessionService mSessionServiceIf;
    /**
     * True from the bindService call in onCreate until terminate unbinds, so unbindService runs at
     * most once.
     */
    private boolean mIsBound = false;

    private CompanionUtilOAuthClient mOAuthClient;
    private CompanionUtilAccountClient mAccountClient;
    private AccountLoadTask mAccountLoadTask;

    /**
     * OAUTH while the silent sign-in runs, LOGIN while the account loads, and UNKNOWN before those
     * or after a handoff. getErrorDetail and the server-error mapping choose codes by it, and
     * terminate cancels the OAuth client only in OAUTH.
     */
    private enum Mode {
        UNKNOWN,
        OAUTH,
        LOGIN,
    }

    private Mode mMode = Mode.UNKNOWN;

    /**
     * Limited in onCreate to 261 through 264. 262 makes doSignin skip the silent attempt, and 264
     * makes both handoff methods finish with result 7 instead of starting the visible sign-in
     * activity.
     */
    private int mRequestCode = 0;
    /**
     * Last recorded error; shown in the dialog as eight uppercase hex digits and returned as
     * psnError when the dialog ends the flow.
     */
    private int mPsnError = 0;

    /**
     * Decoded on the first animation frame that finds the image view, then reused for every later
     * frame.
     */
    private Bitmap mLoadingBitmap;
    private float mDegree = 0;
    /**
     * Set only when progress style 0 inflates the layout; otherwise rotateProgressImage returns at
     * once and schedules no further frames.
     */
    private boolean mShowIndicator = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        CompanionUtilLogUtil.v(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        // Window features must be requested before any content is set, so this precedes
        // setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mOAuthClient = CompanionUtilOAuthClient.INSTANCE;
        mAccountClient = new CompanionUtilAccountClient(new CompanionUtilNpConfig().getNpName(this));
        // A missing extra defaults to 261, and the switch below also maps any value outside 261 to
        // 264 to 261; for example, 300 becomes 261.
        final int requestCode =
                getIntent().getIntExtra("request_code", 261);

        switch (requestCode) {
            case 261:        // fall through
            case 262:
            case 263:
            case 264:
                this.mRequestCode = requestCode;
                break;
            default:
                this.mRequestCode = 261;
                break;
        }

        Intent intent = getIntent();
        final Uri uri = intent.getData();
        // Only an Intent without a data URI starts the flow; one carrying a URI finishes at once
        // with RESULT_CANCELED and a fixed detail error, without binding.
        if (uri == null) {
            // request via Intent

            Intent bindIntent = new Intent(this, CompanionUtilSessionService.class);
            // Binding starts the flow, and onServiceConnected continues it with
            // preparePermissions. mIsBound is set right away so that terminate unbinds even if the
            // service never connects.
            bindService(bindIntent,
                    mConnection, Context.BIND_AUTO_CREATE);
            mIsBound = true;

            int progressStyle = getIntent().getIntExtra(
                    "type", 0);
            boolean hasStatusBarColor = getIntent().getBooleanExtra(
                    "hasStatusBarColor", false);

            if (hasStatusBarColor) {
                this.setStatusBarTransparentColor();
            }

            // Only style 0 inflates the layout and enables the spinning indicator; any other style
            // sets no content view, so the activity shows nothing of its own.
            switch (progressStyle) {
                case 0:
                    mShowIndicator = true;
                    setContentView(this.R_layout("companionutil_layout_activity_signin_transparent"));
                    break;
                default:
                    break;
            }
        } else {
            // opened via URI
            finishResult(RESULT_CANCELED, -2131228415,
                    0);
        }
    }

    @Override
    protected void onPause() {
        CompanionUtilLogUtil.v(TAG, "onPause");
        super.onPause();

        // Releases the callback and binding as soon as the activity is finishing. The later call
        // from onDestroy finds both guards cleared and does nothing.
        if (this.isFinishing()) {
            terminate();
        }
    }

    @Override
    protected void onStop() {
        CompanionUtilLogUtil.v(TAG, "onStop");
        super.onStop();

        // Stops the animation while the activity is not visible; onStart starts a new chain.
        mHandler.removeMessages(MSG_PROGRESS_TIMER);
    }

    @Override
    protected void onStart() {
        CompanionUtilLogUtil.v(TAG, "onStart");
        super.onStart();

        // Removing pending messages first keeps a restart from leaving two timer chains running,
        // which would double the spin rate.
        mHandler.removeMessages(MSG_PROGRESS_TIMER);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PROGRESS_TIMER),
                PROGRESS_TIMER);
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
        // Back on key down ends the flow as RESULT_CANCELED with zero codes. The event is not
        // passed to the superclass, so the default back handling does not also run.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

                // finish activity
                finishResult(RESULT_CANCELED, 0,
                        0);
                return false;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Ends the flow with the same cancelled result as pressing Back.
     */
    public void onButtonCancelClick(View v) {
        CompanionUtilLogUtil.d(TAG, "onButtonCancelClick");

        finishResult(RESULT_CANCELED, 0,
                0);
    }

    @Override
    public void onResultReady(int type, Object result) {
        CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + type + "]");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Both checks run before the request code is tested; the never-ask-again flag is only
        // logged.
        boolean isAllGranted = CompanionUtilRuntimePermissionUtils.verifyPermissions(grantResults);
        boolean isNeverAskAgain = CompanionUtilRuntimePermissionUtils.isAlreadySetNeverAskAgain(
                this, permissions);
        CompanionUtilLogUtil.i(TAG, "onRequestPermissionsResult["
                + requestCode + "][" + isAllGranted + "][" + isNeverAskAgain + "]");

        // On grant, the client is set up and sign-in resumes just as in preparePermissions. On
        // denial, the flow ends with result 6 and the detail error that mMode selects.
        if (requestCode == REQUEST_PERMISSION_FOR_SIGNIN) {
            if (isAllGranted) {
                mOAuthClient.setup(this); /* Client setting */
                doSignin();
            } else {
                int detailError = this.getErrorDetail();
                finishResult(6,
                        detailError,
                        0);
            }
        }
    }

    /* private */

    private static class MyHandler extends Handler {
        /**
         * Weak reference, so a queued message finds null once the activity is collected and is
         * dropped, which also ends the timer chain.
         */
        private final WeakReference<CompanionUtilSigninTransparentActivity> mActivity;

        private MyHandler(CompanionUtilSigninTransparentActivity activity) {
            mActivity = new WeakReference<CompanionUtilSigninTransparentActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CompanionUtilSigninTransparentActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            // Not calling rotateProgressImage while finishing stops the chain, since only that
            // method reschedules the timer.
            if (activity.isFinishing()) {
                return;
            }

            switch (msg.what) {
                case MSG_PROGRESS_TIMER:
                    activity.rotateProgressImage();
                    break;
            }
        }
    }

    /**
     * Each frame builds a new matrix: rotate the bitmap mDegree degrees about its own centre, then
     * scale it to the view. For example, on the third frame of a 100x100 bitmap in a 200x150 view,
     * it rotates 24 degrees about (50,50) and then scales by 2.0 and 1.5.
     */
    private void rotateProgressImage() {

        if (mShowIndicator == false) {
            return;
        }

        ImageView imageView = (ImageView) findViewById(R_id("com_ralverio_companionutil_id_phone_loading_image_view"));
        if (imageView != null) {
            if (mLoadingBitmap == null) {
                mLoadingBitmap = BitmapFactory.decodeResource(getResources(), R_drawable("companionutil_drawable_podracer_loading_blue"));
            }

            int loadingWidth = mLoadingBitmap.getWidth();
            int loadingHeight = mLoadingBitmap.getHeight();
            float imageWidth = imageView.getWidth();
            float imageHeight = imageView.getHeight();

            Matrix matrix = new Matrix();
            matrix.postRotate(mDegree, loadingWidth / 2f, loadingHeight / 2f);
            matrix.postScale(imageWidth / loadingWidth, imageHeight / loadingHeight);
            mDegree += PROGRESS_ROTATE_DEGREE;

            imageView.setScaleType(ImageView.ScaleType.MATRIX);
            imageView.setImageMatrix(matrix);
        }
        // Rescheduled even when the image view is not found, so the chain keeps running until
        // stopped or the activity finishes.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PROGRESS_TIMER),
                PROGRESS_TIMER);
    }

    /**
     * LOGIN selects one detail code; OAUTH and UNKNOWN both get the default.
     */
    private int getErrorDetail() {
        int detailError = -2131228159;
        switch (mMode) {
            case LOGIN:
                detailError = -2131227903;
                break;
            default:
                break;
        }
        return detailError;
    }

    /**
     * A nonzero HTTP status selects the mapping from status and server error code; with status 0,
     * the result's reason code is stored unchanged.
     */
    private void setPsnError(CompanionUtilNpAccountManagerResult result) {
        int reason = result.getReasonCode();
        int respHttpCode = result.getVersaErrorHttpStatusCode();
        int respErrorCode = result.getVersaErrorCode();
        if (respHttpCode != 0) {
            setPsnError(respHttpCode, respErrorCode);
        } else {
            setPsnError(reason);
        }
    }

    /**
     * In LOGIN, SCE_SERVER_ERROR_SERVER_JSON_CODE maps the pair; in any other mode, the AUTH
     * variant does. Both take the error code first and the HTTP status second.
     */
    private void setPsnError(int respHttpCode, int respErrorCode) {
        int psnError;
        switch (mMode) {
            case LOGIN:
                psnError = CompanionUtilSceServerError.SCE_SERVER_ERROR_SERVER_JSON_CODE(respErrorCode, respHttpCode);
                break;
            default:
                psnError = CompanionUtilSceServerError.SCE_AUTH_SERVER_ERROR_SERVER_JSON_CODE(respErrorCode, respHttpCode);
                break;
        }
        setPsnError(psnError);
    }

    private void setPsnError(int psnError) {
        mPsnError = psnError;
    }

    private int getPsnError() {
        return mPsnError;
    }

    /**
     * All cleanup but the unbind is guarded by the service interface, the unbind by the binding,
     * and each ends by clearing its guard, so the calls from both onPause and onDestroy run it only
     * once. The OAuth client is cancelled only while a silent sign-in is in flight.
     */
    private void terminate() {
        if (mSessionServiceIf != null) {

            if (mAccountLoadTask != null) {
                mAccountLoadTask.cancel(true);
                mAccountLoadTask = null;
            }

            if (mFailDialog != null) {
                mFailDialog.dismiss();
                mFailDialog = null;
            }

            switch (mMode) {
                case OAUTH:
                    mOAuthClient.cancel();
                    break;
            }

            // Clearing the field after unregistering also makes onServiceDisconnected skip its own
            // unregister.
            mSessionServiceIf.unregisterCallback(this);
            mSessionServiceIf = null;
        }
        if (mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }
    }

    /**
     * Appends the stored code as eight hex digits in uppercase. A negative int prints its
     * two's-complement bits, so -1 shows as (C-FFFFFFFF) and 255 as (C-000000FF).
     */
    private void onErrorOccurred(boolean signout) {
        Resources res = getResources();
        String message = res.getString(R_string("com_ralverio_companionutil_msg_error_occurred")) + "\n";
        String code = "(C-"
                + String.format(Locale.ENGLISH, "%08x", getPsnError()).toUpperCase(Locale.ENGLISH)
                + ")";
        String errorText = message + code;

        onErrorOccurred(errorText, signout);
    }

    /**
     * While a dialog is showing, later errors are dropped, message included. The OK button and
     * cancelling the dialog do the same thing: with signout, hand off to sign-in as another user;
     * otherwise finish with result 3, the detail error for mMode and the stored code.
     */
    private void onErrorOccurred(String message, final boolean signout) {
        if (mFailDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this,
                    R.style.CompanionUtil_Theme_DialogAlert);
            builder.setMessage(message);
            builder.setPositiveButton(getResources().getString(R_string("com_ralverio_companionutil_msg_ok")),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mFailDialog != null) {
                                mFailDialog.dismiss();
                                mFailDialog = null;
                            }
                            if (signout) {
                                doSigninAsAnotherUserProcess();
                            } else {
                                finishResult(3,
                                        getErrorDetail(),
                                        getPsnError());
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
                    if (signout) {
                        doSigninAsAnotherUserProcess();
                    } else {
                        finishResult(3,
                                getErrorDetail(),
                                getPsnError());
                    }
                }
            });
            // Nothing is shown once finishing, so mFailDialog stays null.
            if (!this.isFinishing()) {
                mFailDialog = builder.show();
            }
        }
    }

    /**
     * Used by every exit except the handoffs to the visible sign-in activity, which finish without
     * setting a result here. The result code is also stored as the error in the returned data, so
     * a success records RESULT_OK, which is -1.
     */
    private void finishResult(int resultCode,
                              int detailError,
                              int psnError) {
        CompanionUtilLogUtil.i(TAG, "finishResult");
        Intent intent = new Intent();

        CompanionUtilSigninData signinData = new CompanionUtilSigninData();
        signinData.setError(resultCode);
        signinData.setDetailError(detailError);
        signinData.setPsnError(psnError);
        intent.putExtra("SigninData", signinData);
        setResult(resultCode, intent);
        finish();
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            CompanionUtilLogUtil.d(TAG, "onServiceConnected");
            // The cast holds only because the binder comes from CompanionUtilSessionService in the
            // same process. If getService returns null, only an error is logged and the flow does
            // not continue.
            CompanionUtilSessionService.SessionServiceBinder binder = (CompanionUtilSessionService.SessionServiceBinder) service;
            mSessionServiceIf = binder.getService();
            if (mSessionServiceIf == null) {
                CompanionUtilLogUtil.e(TAG, "getService() is failed");
                return;
            }
            mSessionServiceIf.registerCallback(CompanionUtilSigninTransparentActivity.this);

            preparePermissions();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");

            if (mSessionServiceIf != null) {
                mSessionServiceIf.unregisterCallback(CompanionUtilSigninTransparentActivity.this);
                mSessionServiceIf = null;
            }
        }
    };

    /**
     * Cancellation is checked first, and then the error is recorded for every other outcome, so
     * any later dialog shows this result's code. Needing UI hands off to the visible sign-in,
     * service-gone and maintenance show fixed messages, an unresolvable failure shows the coded
     * error and then signs in as another user, and success checks the digest.
     */
    private final AccountManagerCallback<Bundle> mSigninCallback = new AccountManagerCallback<Bundle>() {
        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            try {
                // A result arriving after the activity started finishing is ignored.
                if (isFinishing()) {
                    return;
                }
                CompanionUtilNpAccountManagerResult result = new CompanionUtilNpAccountManagerResult();
                result.parse(future);
                if (result.isCanceled()) {
                    finishResult(Activity.RESULT_CANCELED, 0, 0);
                    return;
                }

                setPsnError(result);

                if (result.getHasIntent()) {
                    CompanionUtilLogUtil.w(TAG, "need to signin with UI");
                    doSigninProcess();
                    return;
                } else if (result.isServiceGone()) {
                    Resources res = getResources();

                    String message = res.getString(R_string("com_ralverio_companionutil_msg_error_psn_closed"));

                    onErrorOccurred(message, false);
                    return;
                } else if (result.isMaintenance()) {
                    Resources res = getResources();

                    String message = res.getString(R_string("com_ralverio_companionutil_msg_error_psn_maintenance"));

                    onErrorOccurred(message, false);
                    return;
                } else if (result.isUnResolvableFailed()) {
                    onErrorOccurred(true);
                    return;
                } else if (!result.isFailed()) {
                    CompanionUtilOAuthToken token = new CompanionUtilOAuthToken();
                    token.accessToken = result.getAccessToken();
                    token.idToken = result.getIdToken();
                    token.expirationDate = result.getExpirationDate();
                    token.digest = result.getDigest();

                    // isMatchDigest decides whether this account matches the digest saved on a
                    // previous success. On a match, the account load continues; otherwise the flow
                    // switches to sign-in as another user.
                    boolean sameAccount = CompanionUtilOAuthClient.isMatchDigest(getApplicationContext(), token.digest);
                    if (sameAccount) {
                        doAfterSigninProcess(token);
                    } else {
                        doSigninAsAnotherUserProcess();
                    }
                    return;
                } else {
                    // Retries the silent sign-in with changed SSO types through doSignin, which
                    // hands off instead when the request code is 262.
                    if (result.isLowPowerConsumption()) {
                        // retry with changed SSO types
                        mOAuthClient.changeSsoTypes(0);
                        doSignin();
                        return;
                    } else {
                        CompanionUtilLogUtil.w(TAG, "signin failed:" + result.toString());
                    }
                }
            } catch (AuthenticatorException e) {
                // Exceptions from parsing the future record fixed codes, then fall through to the
                // same generic dialog as a plain failure.
                CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
                setPsnError(-2131227389);
            } catch (IOException e) {
                CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
                setPsnError(-2131227388);
            }

            // Reached only by the plain failure branch and the two catches, since every other
            // branch returns; the dialog then finishes the flow instead of signing out.
            onErrorOccurred(false);
        }
    };

    private final CompanionUtilSigninExceptionCallback mSigninExceptionCallback = new CompanionUtilSigninExceptionCallback() {
        @Override
        public void callbackCall(Exception e) {
            // Default code for any exception, replaced by a specific code for
            // NameNotFoundException and for SecurityException.
            int psnError = -2131227387;
            if (e instanceof PackageManager.NameNotFoundException) {
                psnError = -2131227391;
            } else if (e instanceof SecurityException) {
                psnError = -2131227390;
            }

            setPsnError(psnError);

            onErrorOccurred(false);
        }
    };

    /**
     * Request 262 skips the silent attempt. ActivityNotFoundException from either path resets the
     * stored code to 0, so the dialog shows (C-00000000).
     */
    private void doSignin() {
        try {
            if (mRequestCode != 262) { /* Sign-in process for normal sign-in */
                doSigninProcessWithNoDisplay();

            } else { /* Force sign-in process for "Sign-in as another user" */
                doSigninAsAnotherUserProcess();
            }
        } catch (final ActivityNotFoundException e) {
            CompanionUtilLogUtil.e(TAG, "doSignin: No Activity");
            setPsnError(0);
            onErrorOccurred(false);
        }
    }

    private void doSigninProcess() {
        // Resetting the mode stops terminate from cancelling the OAuth client. The visible
        // activity is started with 261 and forwards its result, so this one finishes without a
        // result of its own. Request 264 allows no UI and ends with result 7 instead.
        if (mRequestCode != 264) {
            mMode = Mode.UNKNOWN;
            launchActivity(261);
            finish();
        } else {
            finishResult(7,
                    -2131228159,
                    0);
        }
    }

    private void doSigninAsAnotherUserProcess() {
        // Same handoff as doSigninProcess, but starts the visible activity with 262, the request
        // code that forces sign-in as another user.
        if (mRequestCode != 264) {
            mMode = Mode.UNKNOWN;
            launchActivity(262);
            finish();
        } else {
            finishResult(7,
                    -2131228159,
                    0);
        }
    }

    private void doSigninProcessWithNoDisplay() {
        // Set before the call, so errors use the auth-server mapping and terminate cancels the
        // client if the activity finishes mid-request. Outcomes arrive through mSigninCallback or
        // mSigninExceptionCallback.
        mMode = Mode.OAUTH;

        mOAuthClient.signinWithNoDisplay(
                CompanionUtilStoreInitialInfo.getInstance().getClientId(),
                CompanionUtilStoreInitialInfo.getInstance().getClientSecret(),
                mSigninCallback,
                mSigninExceptionCallback);
    }

    private void doAfterSigninProcess(CompanionUtilOAuthToken token) {
        // LOGIN switches the error mapping and the detail error. The task is kept so terminate can
        // cancel it.
        mMode = Mode.LOGIN;
        mAccountLoadTask = new AccountLoadTask();
        mAccountLoadTask.execute(token);
    }

    private void launchActivity(int requestCode) {
        Intent intent = new Intent(this, CompanionUtilSigninActivity.class);
        // With this flag, the started activity's result goes to this activity's caller, which lets
        // the handoffs finish here without setting a result.
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        // The request code goes in the same extra that onCreate reads.
        intent.putExtra("request_code", requestCode);
        this.startActivity(intent);
    }

    /**
     * Three outcomes: all permissions held means sign in now; runtime requests possible means ask
     * and continue in onRequestPermissionsResult; otherwise finish with result 6.
     */
    private void preparePermissions() {
        Set<String> permissions = mOAuthClient.getRequiredRuntimePermissions(this);
        if (CompanionUtilRuntimePermissionUtils.checkSelfPermissions(this, permissions)) {
            mOAuthClient.setup(this); /* Client setting */
            doSignin();
        } else {
            if (CompanionUtilRuntimePermissionUtils.enableRuntimePermission(this)) {
                // request permission
                CompanionUtilRuntimePermissionUtils.requestPermissions(this, permissions, REQUEST_PERMISSION_FOR_SIGNIN);
            } else {
                // no permission error
                int detailError = this.getErrorDetail();
                finishResult(6,
                        detailError,
                        0);
            }
        }
    }

    /**
     * Runs the account fetch off the main thread. The token is kept so onPostExecute saves exactly
     * the token used, and signoutOnFailure records whether the server itself rejected the request.
     */
    private class AccountLoadTask extends AsyncTask<CompanionUtilOAuthToken, Void, CompanionUtilAccount> {

        private final String TAG = AccountLoadTask.class.getSimpleName();
        private CompanionUtilOAuthToken token;
        private boolean signoutOnFailure;

        @Override
        protected CompanionUtilAccount doInBackground(CompanionUtilOAuthToken... tokens) {
            CompanionUtilLogUtil.i(TAG, "doInBackground");

            try {
                this.signoutOnFailure = false;
                this.token = tokens[0];

                // The three network exceptions are subclasses of IOException and are caught first,
                // each with its own code; any other IOException gets the generic code below.
                return mAccountClient.getAccount(tokens[0].accessToken);
            } catch (UnknownHostException e) {
                CompanionUtilLogUtil
                        .w(TAG, e.getClass() + " : " + e.getMessage());
                setPsnError(-2131228665);
            } catch (SocketException e) {
                CompanionUtilLogUtil
                        .w(TAG, e.getClass() + " : " + e.getMessage());
                setPsnError(-2131228666);
            } catch (SocketTimeoutException e) {
                CompanionUtilLogUtil
                        .w(TAG, e.getClass() + " : " + e.getMessage());
                setPsnError(-2131228668);
            } catch (CompanionUtilHttpResponseLoginException e) {
                CompanionUtilLogUtil
                        .w(TAG, e.getClass() + " : " + e.getMessage());
                // Only these server-response errors set signoutOnFailure, so only they can lead to
                // sign-in as another user after the dialog.
                this.signoutOnFailure = true; /* Errors which are generated by Web API server need to be mapped to unresolvable error */
                setPsnError(e.getStatusCode(), e.getErrorCode());
            } catch (CompanionUtilHttpResponseException e) {
                CompanionUtilLogUtil.w(TAG, e.getClass() + " : " + e.getMessage());
                this.signoutOnFailure = true; /* Errors which are generated by Web API server need to be mapped to unresolvable error */
                setPsnError(e.getStatusCode(), e.getErrorCode());
            } catch (IOException e) {
                CompanionUtilLogUtil
                        .w(TAG, e.getClass() + " : " + e.getMessage());
                setPsnError(-2131228415);
            }

            // Null tells onPostExecute that the fetch failed and that mPsnError already holds the
            // reason.
            return null;
        }

        @Override
        protected void onCancelled() {
            CompanionUtilLogUtil.i(TAG, "onCancelled");
        }

        @Override
        protected void onPostExecute(CompanionUtilAccount result) {
            CompanionUtilLogUtil.i(TAG, "onPostExecute:" + result);
            if (result == null) {
                // Without a network connection, signoutOnFailure is ignored, so the dialog only
                // finishes the flow.
                boolean isNetworkConnected = CompanionUtilManager.isNetworkConnected(getApplicationContext());
                if (isNetworkConnected) {
                    onErrorOccurred(this.signoutOnFailure);
                } else {
                    onErrorOccurred(false);
                }
            } else {
                CompanionUtilStoreToken tokenStorage = CompanionUtilStoreToken.getInstance();
                CompanionUtilStoreAccount accountStorage = CompanionUtilStoreAccount.getInstance();

                // With no stored account id, any account is accepted; a stored id that differs
                // hands off to sign-in as another user. The token, digest and account are saved
                // only on a match or a first login, and then the flow ends with RESULT_OK.
                if (accountStorage.getmAccountId() != null
                        && !accountStorage.getmAccountId().equals(result.mAccountId)) {
                    /* Different user logged in */
                    doSigninAsAnotherUserProcess();
                } else {
                    tokenStorage.setToken(this.token);
                    CompanionUtilOAuthClient.setDigest(getApplicationContext(), this.token.digest);

                    accountStorage.setAccount(result);
                    finishResult(RESULT_OK, 0, 0);
                }
            }
        }
    }

}
