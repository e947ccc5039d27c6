/*
 * Runs an authorization flow behind a translucent window and hands the caller an authorization
 * code or error codes through the activity result. onCreate checks the intent and binds the
 * session service. Once the service connects, the activity checks runtime permissions, sets up the
 * shared OAuth client and starts either a silent authorization or a fresh sign-in as another user,
 * depending on the request code. The account-manager callback turns the outcome into a result, a
 * retry, a hand-off to a visible authorization activity, or an error dialog whose dismissal
 * finishes the flow. A handler timer spins a loading image while the window is started, and
 * terminate cancels a request still outstanding in AUTH mode and releases the dialog, the callback
 * and the binding.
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
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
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

import com.ralverio.companionutil.web.CompanionUtilNpAccountManagerResult;
import com.ralverio.companionutil.web.CompanionUtilOAuthClient;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Set;

/**
 * The transparent activity {@code Activity} to start authorization
 */
public class CompanionUtilAuthorizeTransparentActivity extends CompanionUtilBaseLegacyActivity implements ICompanionUtilSessionServiceCallback, ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String TAG =
        CompanionUtilAuthorizeTransparentActivity.class.getSimpleName();

    /**
     * Each timer tick turns the loading image by 12 degrees, and ticks are 40 ms apart, so a full
     * turn takes 360 / 12 = 30 ticks, about 1.2 seconds.
     */
    private static final int PROGRESS_ROTATE_DEGREE = 12;
    private static final int PROGRESS_TIMER = 40;
    /**
     * The only message this handler acts on; onStart, onStop, onDestroy and rotateProgressImage
     * post or clear it by this value.
     */
    private static final int MSG_PROGRESS_TIMER = 1;

    private final MyHandler mHandler = new MyHandler(this);

    /**
     * Tells whether an OAuth request started by this activity may still be outstanding; terminate
     * cancels the client only in AUTH.
     */
    enum Mode {
        /**
         * unknown mode
         */
        UNKNOWN,

        /**
         * authorization
         */
        AUTH
    }

    private Mode mMode = Mode.UNKNOWN;
    /**
     * Holds 265, 266 or 267 once onCreate has run; only 266 changes the path doAuthorize takes,
     * and the another-user flow sets it to 266.
     */
    private int mRequestCode = 0;
    private ICompanionUtilSessionService mSessionServiceIf;
    private boolean mIsBound = false;
    private CompanionUtilOAuthClient mOAuthClient;
    private AlertDialog mFailDialog;
    /**
     * Last recorded error code, shown in the coded dialog and returned with result 3; 0 means none
     * has been recorded.
     */
    private int mPsnError = 0;
    private float mDegree = 0;
    /**
     * Decoded on the first tick that finds the image view and reused for every later frame.
     */
    private Bitmap mLoadingBitmap;
    /**
     * Set only when the intent's "type" extra is 0, which is also the only case that inflates the
     * layout holding the image view.
     */
    private boolean mShowIndicator = false;

    private static final int REQUEST_PERMISSION_FOR_AUTHORIZE = 100;

    /**
     * Holding the activity through a weak reference lets a finished activity be collected while
     * ticks are still queued; messages for a collected or finishing activity are dropped.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<CompanionUtilAuthorizeTransparentActivity> mActivity;

        /**
         * Constructor
         *
         * @param activity {@code CompanionUtilAuthorizeTransparentActivity}
         */
        private MyHandler(CompanionUtilAuthorizeTransparentActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CompanionUtilAuthorizeTransparentActivity activity = mActivity.get();

            if (activity == null) {
                return;
            }
            if (activity.isFinishing()) {
                return;
            }

            switch (msg.what) {
            case MSG_PROGRESS_TIMER:
                activity.rotateProgressImage();
                break;
            default:
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        CompanionUtilLogUtil.v(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Shared client instance; setup(this) runs on it later, just before each call to
        // doAuthorize.
        mOAuthClient = CompanionUtilOAuthClient.INSTANCE;

        // get request code
        int requestCode = getIntent().getIntExtra("request_code", 265);
        // Any value other than 265, 266 or 267, including a missing extra, falls back to 265, so
        // mRequestCode is always one of those three.
        switch (requestCode) {
            case 265:
            case 266:
            case 267:
                // valid request code
                mRequestCode = requestCode;
                break;
            default:
                mRequestCode = 265;
                break;
        }

        // Return if Uri is passed illegally
        if (getIntent().getData() != null) {
            // A data Uri ends the flow before the service is bound, so the later terminate() finds
            // no binding to release.
            finishResult(null, RESULT_CANCELED, -2131228415, 0);
            return;
        }

        // Authorization does not start here; it waits for onServiceConnected.
        Intent bindIntent = new Intent(this, CompanionUtilSessionService.class);
        bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
        // Set as soon as binding is requested, without waiting for the connection, so terminate
        // unbinds even if onServiceConnected never ran.
        mIsBound = true;

        // Display the indicator on a specific situation
        int style = getIntent().getIntExtra("type", 0);
        boolean hasStatusBarColor =
            getIntent().getBooleanExtra("hasStatusBarColor", false);
        if (hasStatusBarColor) {
            setStatusBarTransparentColor();
        }
        if (style == 0) {
            mShowIndicator = true;
            setContentView(R_layout("companionutil_layout_activity_signin_transparent"));
        }
    }

    @Override
    protected void onPause() {
        CompanionUtilLogUtil.v(TAG, "onPause");

        super.onPause();

        // Releasing here when finishing cancels the request and unbinds earlier than onDestroy
        // would.
        if (isFinishing()) {
            terminate();
        }
    }

    @Override
    protected void onStop() {
        CompanionUtilLogUtil.v(TAG, "onStop");

        super.onStop();

        // remove all
        mHandler.removeMessages(MSG_PROGRESS_TIMER);
    }

    @Override
    protected void onStart() {
        CompanionUtilLogUtil.v(TAG, "onStart");

        super.onStart();

        // initialize
        mHandler.removeMessages(MSG_PROGRESS_TIMER);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PROGRESS_TIMER), PROGRESS_TIMER);
    }

    @Override
    protected void onDestroy() {
        CompanionUtilLogUtil.v(TAG, "onDestroy");

        super.onDestroy();

        // remove all
        mHandler.removeMessages(MSG_PROGRESS_TIMER);
        terminate();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back on key-down ends with RESULT_CANCELED and returns false without calling super, so
        // the default back handling does not run for this event.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                finishResult(null, RESULT_CANCELED, 0, 0);
                return false;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Called when the cancel button is clicked
     *
     * @param v View object that was clicked
     */
    public void onButtonCancelClick(View v) {
        CompanionUtilLogUtil.d(TAG, "onButtonCancelClick");
        finishResult(null, RESULT_CANCELED, 0, 0);
    }

    @Override
    public void onResultReady (int resultId, Object result) {
        CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + resultId + "]");
    }

    /**
     * Callback for the result from requesting permissions.
     *
     * @param requestCode The request code passed in
     * @param permissions The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions which is either android.content.pm.PackageManager.PERMISSION_GRANTED or android.content.pm.PackageManager.PERMISSION_DENIED. Never null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean isPermitted = CompanionUtilRuntimePermissionUtils.verifyPermissions(grantResults);
        boolean isNeverAskAgain = CompanionUtilRuntimePermissionUtils.isAlreadySetNeverAskAgain(this, permissions);

        CompanionUtilLogUtil.i(TAG, "onRequestPermissionsResult[" + requestCode + "]["+isPermitted+"]["+isNeverAskAgain+"]");
        // Only REQUEST_PERMISSION_FOR_AUTHORIZE is acted on. A denial ends with result 6 and the
        // shared detail code, the same result preparePermissions gives when runtime permissions
        // cannot be requested.
        switch(requestCode) {
            case REQUEST_PERMISSION_FOR_AUTHORIZE:
                if (isPermitted) {
                    mOAuthClient.setup(this);
                    doAuthorize();
                } else {
                    finishResult(null, 6, getErrorDetail(), 0);
                }
                break;
            default:
                break; // Nothing special to do.
        }
    }

    /**
     * Rotate the image of progress
     */
    private void rotateProgressImage() {
        // Returning here without posting the next message ends the timer chain until onStart posts
        // again.
        if (!mShowIndicator) {
            return;
        }

        ImageView imageView = (ImageView) findViewById(R_id("com_ralverio_companionutil_id_phone_loading_image_view"));
        if (imageView != null) {
            if (mLoadingBitmap == null) {
                mLoadingBitmap = BitmapFactory.decodeResource(getResources(), R_drawable("companionutil_drawable_podracer_loading_blue"));
            }

            // Example: a 64x64 bitmap in a 128x96 view is rotated about (32, 32) and then scaled
            // by 2.0 and 1.5. Because postScale is applied after postRotate, the turn happens in
            // bitmap space before the stretch to the view.
            int srcWidth = mLoadingBitmap.getWidth();
            int srcHeight = mLoadingBitmap.getHeight();
            float tgtWidth = imageView.getWidth();
            float tgtHeight = imageView.getHeight();

            float rotateSrcCenterPX = srcWidth / 2.0f;
            float rotateSrcCenterPY = srcHeight / 2.0f;
            Matrix matrix = new Matrix();
            matrix.postRotate(mDegree, rotateSrcCenterPX, rotateSrcCenterPY);
            float ratioW = tgtWidth / srcWidth;
            float ratioH = tgtHeight / srcHeight;
            matrix.postScale(ratioW, ratioH);

            mDegree += PROGRESS_ROTATE_DEGREE;
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
            imageView.setImageMatrix(matrix);
        }

        // Rescheduled even when the image view is not found, so the spinner starts on the first
        // tick that finds it.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PROGRESS_TIMER),
            PROGRESS_TIMER);
    }

    private int getErrorDetail() {
        // the same detail code is used in every mode
        return -2131227647;
    }

    /**
     * A non-zero HTTP status takes precedence: the code is then built by
     * CompanionUtilSceServerError from the server error code and the status. Otherwise the reason
     * code is stored as is.
     */
    private void setPsnError(CompanionUtilNpAccountManagerResult result) {
        int reasonCode = result.getReasonCode();
        int httpStatusCode = result.getVersaErrorHttpStatusCode();
        int errorCode = result.getVersaErrorCode();
        if (httpStatusCode != 0) {
            setPsnError(httpStatusCode, errorCode);
        } else {
            mPsnError = reasonCode;
        }
    }

    private void setPsnError(int httpStatusCode, int errorCode) {
        mPsnError =
            CompanionUtilSceServerError.SCE_AUTH_SERVER_ERROR_SERVER_JSON_CODE(errorCode, httpStatusCode);
    }

    private void setPsnError(int error) {
        mPsnError = error;
    }

    private int getPsnError() {
        return mPsnError;
    }

    /**
     * Authorization starts only from here, once the service is held and this activity is
     * registered as its callback. If getService returns null, the activity stays open with the
     * spinner.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            CompanionUtilLogUtil.d(TAG, "onServiceConnected");
            CompanionUtilSessionService.SessionServiceBinder sessionServiceBinder;
            sessionServiceBinder = (CompanionUtilSessionService.SessionServiceBinder) binder;

            mSessionServiceIf = sessionServiceBinder.getService();
            if (mSessionServiceIf == null) {
                CompanionUtilLogUtil.e(TAG, "getService() is failed");
                return;
            }

            mSessionServiceIf.registerCallback(CompanionUtilAuthorizeTransparentActivity.this);

            // check the permissions and start authorization
            preparePermissions();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");
            // mIsBound is left set, so terminate still unbinds later.
            if (mSessionServiceIf != null) {
                mSessionServiceIf.unregisterCallback(CompanionUtilAuthorizeTransparentActivity.this);
                mSessionServiceIf = null;
            }
        }
    };

    private void terminate() {
        // The dialog and the binding are released whether or not the service is connected, the
        // rest only while it is; clearing the fields makes repeated calls from onPause and
        // onDestroy do nothing.
        if (mFailDialog != null) {
            mFailDialog.dismiss();
            mFailDialog = null;
        }
        if (mSessionServiceIf != null) {
            if (mMode.equals(Mode.AUTH)) {
                mOAuthClient.cancel();
            }
            mSessionServiceIf.unregisterCallback(CompanionUtilAuthorizeTransparentActivity.this);
            mSessionServiceIf = null;
        }
        if (mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }
    }

    /**
     * The code is printed as eight upper-case hex digits, so 255 shows as (C-000000FF) and -1 as
     * (C-FFFFFFFF).
     */
    private void onErrorOccurred(boolean doSignOut) {
        String msg = getResources().getString(R_string("com_ralverio_companionutil_msg_error_occurred")) + "\n";
        msg += "(C-" + String.format(Locale.ENGLISH, "%08x", getPsnError()).toUpperCase(Locale.ENGLISH) + ")";
        onErrorOccurred(msg, doSignOut);
    }

    private void onErrorOccurred(String message, final boolean doSignOut) {
        // While a dialog is showing, later errors are ignored and the first message and action
        // stay. OK and cancel both dismiss it, then either restart as another user or finish with
        // result 3, the detail code and the stored error.
        if (mFailDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CompanionUtil_Theme_DialogAlert);
            builder.setMessage(message);
            builder.setPositiveButton(getResources().getString(R_string("com_ralverio_companionutil_msg_ok")), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (mFailDialog != null) {
                        mFailDialog.dismiss();
                        mFailDialog = null;
                    }

                    if (doSignOut) {
                        doAuthorizeAsAnotherUserProcess();
                    } else {
                        finishResult(null, 3, getErrorDetail(), getPsnError());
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

                    if (doSignOut) {
                        doAuthorizeAsAnotherUserProcess();
                    } else {
                        finishResult(null, 3, getErrorDetail(), getPsnError());
                    }
                }
            });
            // No dialog is shown if the activity is already finishing, so mFailDialog stays null
            // and no result is set from this path.
            if (!isFinishing()) {
                mFailDialog = builder.show();
            }
        }
    }

    /**
     * resultCode is both the activity result and the error stored in the returned data, so
     * RESULT_OK (-1) or RESULT_CANCELED (0) reaches the caller in both places; code is null except
     * on success.
     */
    private void finishResult(String code, int resultCode, int resultDetail, int psnError) {
        CompanionUtilLogUtil.i(TAG, "finishResult");
        Intent data = new Intent();
        CompanionUtilAuthorizationCodeData authorizationCodeData = new CompanionUtilAuthorizationCodeData();
        authorizationCodeData.setAuthCode(code);
        authorizationCodeData.setError(resultCode);
        authorizationCodeData.setDetailError(resultDetail);
        authorizationCodeData.setPsnError(psnError);
        data.putExtra("AuthorizationCodeData", authorizationCodeData);

        setResult(resultCode, data);
        finish();
    }

    /**
     * Request code 266 signs in fresh as another user; 265 and 267 both try silent authorization.
     */
    private void doAuthorize() {
        try {
            switch (mRequestCode) {
                case 266 :
                    doAuthorizeAsAnotherUserProcess();
                    break;
                default:
                    doAuthorizeProcessWithNoDisplay();
                    break;
            }
        } catch (ActivityNotFoundException e) {
            CompanionUtilLogUtil.e(TAG, "doAuthorize: No Activity");
            setPsnError(0);
            onErrorOccurred(false);
        }
    }

    /**
     * Launch the authorization Activity.
     */
    private void doAuthorizeProcess() {
        // Resetting the mode before finishing keeps terminate from cancelling the client once the
        // visible activity has been launched.
        mMode = Mode.UNKNOWN;
        launchActivity(265);
        finish();
    }

    /**
     * Launch the authorization another user Activity.
     */
    private void doAuthorizeAsAnotherUserProcess() {
        // The session service is told to force close only while it is connected; the stored token,
        // account and digest list are cleared either way before the new request.
        if (mSessionServiceIf != null) {
            CompanionUtilLogUtil.d(TAG, "doAuthorizeAsAnotherUserProcess SERVICE_COMMAND_FORCE_CLOSE");
            // force close command
            mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
        }

        mRequestCode = 266;

        // Clear the stored token.
        CompanionUtilStoreToken.getInstance().clear();

        // Clear the stored account.
        CompanionUtilStoreAccount.getInstance().clear();

        // Clear the stored digestlist.
        CompanionUtilOAuthClient.clearDigest(getApplicationContext());

        mMode = Mode.AUTH;
        mOAuthClient.authorizeWithAnotherUser(CompanionUtilStoreInitialInfo.getInstance().getAuthorizationClientId(),
            mAuthorizeCallback, mAuthorizeExceptionCallback);
    }

    /**
     * Authorization the specified Activity.
     * In this case, no Activity displays.
     */
    private void doAuthorizeProcessWithNoDisplay() {
        mMode = Mode.AUTH;
        mOAuthClient.authorizeWithNoDisplay(CompanionUtilStoreInitialInfo.getInstance().getAuthorizationClientId(),
            mAuthorizeCallback, mAuthorizeExceptionCallback);
    }

    /**
     * Launch the specified Activity
     *
     * @param requestCode Request code passed to the launched Activity
     */
    private void launchActivity(int requestCode) {
        Intent intent = new Intent(this, CompanionUtilAuthorizeActivity.class);
        // FLAG_ACTIVITY_FORWARD_RESULT hands this activity's result target to the new activity, so
        // its result reaches the original caller after this one finishes.
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        intent.putExtra("request_code", requestCode);
        startActivity(intent);
    }

    private void preparePermissions() {
        // Setup of the OAuth client always precedes doAuthorize, whether permissions were already
        // granted here or are granted later in onRequestPermissionsResult.
        Set<String> permissions = mOAuthClient.getRequiredRuntimePermissions(this);
        boolean isAlreadyGranted = CompanionUtilRuntimePermissionUtils.checkSelfPermissions(this, permissions);
        if (isAlreadyGranted) {
            mOAuthClient.setup(this);
            doAuthorize();
        } else {
            if (CompanionUtilRuntimePermissionUtils.enableRuntimePermission(this)) {
                CompanionUtilRuntimePermissionUtils.requestPermissions(this, permissions, REQUEST_PERMISSION_FOR_AUTHORIZE);
            } else {
                finishResult(null, 6, getErrorDetail(), 0);
            }
        }
    }

    private final AccountManagerCallback<Bundle> mAuthorizeCallback = new AccountManagerCallback<Bundle>() {
        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            try {

                // A callback that arrives after the activity has started finishing is dropped, so
                // no second result or dialog is produced.
                if (isFinishing()) {
                    return;
                }

                CompanionUtilNpAccountManagerResult authorizeResult = new CompanionUtilNpAccountManagerResult();
                authorizeResult.parse(future);

                if (authorizeResult.isCanceled()) {
                    finishResult(null, RESULT_CANCELED, 0, 0);
                    return;
                }

                // Recorded before the branches below, so any later dialog reports this code unless
                // a branch replaces it.
                setPsnError(authorizeResult);

                // An intent in the result means authorization needs UI, so the visible activity is
                // launched and this one finishes.
                if (authorizeResult.getHasIntent()) {
                    CompanionUtilLogUtil.w(TAG, "need to authorize with UI");
                    doAuthorizeProcess();
                    return;
                }

                if (authorizeResult.isServiceGone()) {
                    Resources resources = getResources();
                    String msg = resources.getString(R_string("com_ralverio_companionutil_msg_error_psn_closed"));
                    onErrorOccurred(msg, false);
                    return;
                }

                if (authorizeResult.isMaintenance()) {
                    Resources resources = getResources();
                    String msg = resources.getString(R_string("com_ralverio_companionutil_msg_error_psn_maintenance"));
                    onErrorOccurred(msg, false);
                    return;
                }

                // Unresolvable failures show the coded dialog; dismissing it retries as another
                // user instead of finishing.
                if (authorizeResult.isUnResolvableFailed()) {
                    onErrorOccurred(true);
                    return;
                }

                // Success needs a non-empty token and a digest that matches the stored list. A
                // mismatch restarts as another user, and an empty token sets a fixed error code
                // and falls through.
                if (!authorizeResult.isFailed()) {
                    String authToken = authorizeResult.getAuthToken();
                    if (authToken != null && !authToken.isEmpty()) {
                        if (CompanionUtilOAuthClient.isMatchDigest(getApplicationContext(), authorizeResult.getDigest())) {
                            finishResult(authToken, RESULT_OK, 0, 0);
                        } else {
                            doAuthorizeAsAnotherUserProcess();
                        }
                        return;
                    }
                    /* the auth token is empty */
                    setPsnError(-2131228415);
                }

                // Reached for failed results and for the empty-token case. With the two exception
                // handlers, every path that does not return above ends in the coded error dialog.
                CompanionUtilLogUtil.w(TAG, "authorize failed:" + authorizeResult.toString());

            } catch (AuthenticatorException e) {
                CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
                setPsnError(-2131227389);
            } catch (IOException e) {
                CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
                setPsnError(-2131227388);
            }
            onErrorOccurred(false);
        }
    };

    private final CompanionUtilAuthorizeExceptionCallback mAuthorizeExceptionCallback = new CompanionUtilAuthorizeExceptionCallback() {
        @Override
        public void callbackCall(Exception e) {
            // map the exception to an error code
            int error = -2131227387;
            if (e instanceof PackageManager.NameNotFoundException) {
                error = -2131227391;
            } else if (e instanceof SecurityException) {
                error = -2131227390;
            }
            setPsnError(error);
            onErrorOccurred(false);
        }
    };

}
