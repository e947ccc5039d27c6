/*
 * Runs an authorization screen that binds a session service and, once connected, checks runtime
 * permissions, sets up the shared OAuth client and starts authorization, either normally or with
 * another account depending on the request code. The account-manager callback sorts each
 * asynchronous result into success, cancel, a retry or an error. A success also needs the returned
 * digest to match, otherwise it reauthorizes as another user. Errors appear in one dialog whose
 * dismissal either retries as another user or finishes with error codes. Results are set only in
 * finishResult, while a handler spins a loading image every 40 ms between onStart and onStop.
 */
package com.ralverio.companionutil;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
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

import com.ralverio.companionutil.web.CompanionUtilNpAccountManagerResult;
import com.ralverio.companionutil.web.CompanionUtilOAuthClient;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Set;

@SuppressWarnings("deprecation")
public class CompanionUtilAuthorizeActivity extends CompanionUtilBaseActivity
        implements ICompanionUtilSessionServiceCallback, ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String TAG = "CompanionUtilAuthorizeActivity";

    /**
     * Holds the activity only through a weak reference, so queued timer messages do not keep a
     * destroyed activity reachable.
     */
    private final MyHandler mHandler = new MyHandler(this);

    /**
     * Set only in onServiceConnected and cleared on disconnect or in terminate; every use checks
     * it for null first.
     */
    private ICompanionUtilSessionService        mSessionServiceIf;
    /**
     * True from bindService in onCreate until terminate unbinds, so unbindService is never called
     * twice or without a binding.
     */
    private boolean                             mIsBound = false;
    /**
     * Decoded on the first animation tick and reused on every later tick.
     */
    private Bitmap                              mLoadingBitmap;
    /**
     * Non-null while the error dialog is showing; onErrorOccurred builds no new dialog while it is
     * set, so only the first error is shown.
     */
    private AlertDialog                         mFailDialog;
    private CompanionUtilOAuthClient mOAuthClient;
    /**
     * Becomes AUTH when an authorization call starts, which makes terminate cancel the client.
     */
    private Mode                                mMode = Mode.UNKNOWN;
    /**
     * Normalized in onCreate to 265, 266 or 267; only 266 changes the path taken in doAuthorize.
     */
    private int                                 mRequestCode = 0;
    /**
     * Last recorded error value, shown in hex in the error dialog and passed to finishResult after
     * an error.
     */
    private int                                 mPsnError = 0;
    /**
     * Accumulated rotation angle, increased by PROGRESS_ROTATE_DEGREE on each tick.
     */
    private float                               mDegree = 0.0f;

    /**
     * At 40 ms per tick and 12 degrees per tick the image turns 300 degrees a second, one full
     * turn every 30 ticks or 1.2 s.
     */
    private static final int PROGRESS_TIMER = 40;
    private static final int PROGRESS_ROTATE_DEGREE = 12;

    private static final int MSG_PROGRESS_TIMER = 1;

    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION_FOR_AUTHORIZE = 100;

    /**
     * インナークラス：メインハンドラ
     */
    private static class MyHandler extends Handler {
        private final WeakReference<CompanionUtilAuthorizeActivity> mActivity;

        private MyHandler(CompanionUtilAuthorizeActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CompanionUtilAuthorizeActivity activity = this.mActivity.get();
            if (activity == null) { return; }

            // Dropping the tick here also ends the loop, since rotateProgressImage is what
            // schedules the next message.
            if (activity.isFinishing()) { return; }

            switch(msg.what) {
                case MSG_PROGRESS_TIMER:
                    activity.rotateProgressImage();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * 認可コールバック
     */
    private final AccountManagerCallback<Bundle> mAuthorizeCallback = new AccountManagerCallback<Bundle>() {
        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            try {
                // Results that arrive after the activity started finishing are ignored.
                if (isFinishing()){ return; }

                CompanionUtilNpAccountManagerResult result = new CompanionUtilNpAccountManagerResult();
                result.parse(future);

                // A cancel finishes at once with zero error values, before any error is recorded.
                if (result.isCanceled()) {
                    finishResult(null, Activity.RESULT_CANCELED, 0, 0);
                    return;
                }
                // Stored before branching so that any error dialog below shows this result's code.
                setPsnError(result);

                // The result asks for interactive authorization, so the normal authorization is
                // started again.
                if (result.getHasIntent()) {
                    CompanionUtilLogUtil.w(TAG, "need to authorize with UI");
                    doAuthorizeProcess();
                    return;
                } else if (result.isServiceGone()) {
                    // Closed-service and maintenance results show their own message without a code
                    // and finish on dismissal, since isSignout is false.
                    onErrorOccurred(getResources().getString(R_string("com_ralverio_companionutil_msg_error_psn_closed")), false);
                    return;
                } else if (result.isMaintenance()) {
                    onErrorOccurred(getResources().getString(R_string("com_ralverio_companionutil_msg_error_psn_maintenance")), false);
                    return;
                } else if (result.isUnResolvableFailed()) {
                    // Unresolvable failures show the generic coded message with isSignout true, so
                    // dismissing it retries with another account.
                    onErrorOccurred(true);
                    return;
                }

                // A non-failed result still needs a non-empty token; without one a fixed error
                // code is stored and the code falls through to the error dialog.
                if (!result.isFailed()) {
                    String authCode = result.getAuthToken();

                    if (authCode != null && !authCode.isEmpty()) {
                        // ダイジェストのチェック
                        if (CompanionUtilOAuthClient.isMatchDigest(getApplicationContext(), result.getDigest())) {
                            // The digest matched, so the token is returned with RESULT_OK and zero
                            // error values.
                            finishResult(authCode, Activity.RESULT_OK, 0, 0);
                        } else {
                            // A digest mismatch clears stored credentials and reauthorizes with
                            // another account instead of returning the token.
                            doAuthorizeAsAnotherUserProcess();
                        }
                        return;
                    }
                    setPsnError(-2131228415);
                }
                // Reached for a failed result or an empty token; after logging, control falls out
                // of the try to the error dialog.
                CompanionUtilLogUtil.w(TAG, "authorize failed:" + result.toString());

            } catch (AuthenticatorException e) {
                CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
                // Each exception type maps to its own fixed error code before the shared error
                // dialog below.
                setPsnError(-2131227389);
            } catch (IOException e) {
                CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
                setPsnError(-2131227388);
            }

            // Common end for every path that did not return: failed result, empty token or
            // exception.
            onErrorOccurred(false);
        }
    };

    /**
     * 認可時の例外コールバック
     */
    private final CompanionUtilAuthorizeExceptionCallback mAuthorizeExceptionCallback = new CompanionUtilAuthorizeExceptionCallback() {
        @Override
        public void callbackCall(Exception e) {
            // Maps the exception type to one of three fixed codes; any type other than the two
            // checked gets the last one.
            int psnError;
            if (e instanceof PackageManager.NameNotFoundException) {
                psnError = -2131227391;
            } else if (e instanceof SecurityException) {
                psnError = -2131227390;
            } else {
                psnError = -2131227387;
            }
            setPsnError(psnError);

            onErrorOccurred(false);
		}
    };

    /**
     * サービス接続処理
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
			CompanionUtilLogUtil.d(TAG, "onServiceConnected");

            // The binder is cast to the service's local binder class, so this connection works
            // only with CompanionUtilSessionService in this process.
            mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder) service).getService();
            if(mSessionServiceIf == null) {
                // サービスのインスタンスが取得できない
                CompanionUtilLogUtil.e(TAG, "getService() is failed");
                return;
            }

            // サービスにコールバックを登録する
            mSessionServiceIf.registerCallback(CompanionUtilAuthorizeActivity.this);
            // Permission checks, and with them authorization, start only after the service is
            // connected and the callback registered.
            preparePermissions();
		}

        @Override
        public void onServiceDisconnected(ComponentName className) {
            CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");

            // サービスが切断されようとしているが すでに強制的に切断されている
            if(mSessionServiceIf != null) {
                // サービスからコールバックを削除する
                mSessionServiceIf.unregisterCallback(CompanionUtilAuthorizeActivity.this);
                // Clearing the field keeps terminate from unregistering the callback a second
                // time.
                mSessionServiceIf = null;
            }
        }
	};

    /**
     *
     * @param savedInstanceState データ
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		CompanionUtilLogUtil.v(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // タイトル非表示
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The client is a shared singleton, so setup and cancel act on the same instance used
        // elsewhere.
        mOAuthClient = CompanionUtilOAuthClient.INSTANCE;

        //Intentからの値取得RequestCode
        int requestCode = this.getIntent().getIntExtra("request_code", 265);

        // Any value other than 266 or 267 becomes 265; a missing extra reads as 265 and an
        // unexpected 999 also ends up as 265.
        switch (requestCode) {
            // 通常の認証
            case 265:
                mRequestCode = 265;
                break;
            // アカウント切り替えを行い認証を行う
            case 266:
                mRequestCode = 266;
                break;
            case 267:
                mRequestCode = 267;
                break;
            // 想定外の値なのでデフォルトの設定を行う
            default:
                mRequestCode = 265;
                break;
        }

        Intent intent = this.getIntent();
        Uri uri = intent.getData();
        // An activity started with a data URI cancels at once without binding the service, so
        // terminate() has no binding to release for it.
        if (uri == null) {
            // サービスを起動
            this.bindService(new Intent(this, CompanionUtilSessionService.class), mConnection, BIND_AUTO_CREATE);
            // Marked right after binding so terminate knows there is a binding to release.
            mIsBound = true;

            setStatusBarColor();

            setContentView(R_layout("companionutil_layout_activity_signin"));

            Toolbar toolbar = (Toolbar) this.findViewById(R_id("com_ralverio_companionutil_toolbar"));
            if (toolbar != null) {
                this.setSupportActionBar(toolbar);
                // The toolbar's navigation button behaves exactly like the cancel button.
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CompanionUtilAuthorizeActivity.this.onButtonCancelClick(null);
                    }
                });
            }
        } else {
            finishResult(null, Activity.RESULT_CANCELED, -2131228415, 0);
        }
    }

    @Override
    protected void onPause() {
		CompanionUtilLogUtil.v(TAG, "onPause");
    	super.onPause();

    	// Unbinds as soon as a finishing activity is paused instead of waiting for onDestroy. The
    	// second call from onDestroy is a no-op because the binding is released by then.
    	if (this.isFinishing()) {
            terminate();
    	}
    }

	@Override
	protected void onStop() {
		CompanionUtilLogUtil.v(TAG, "onStop");
		super.onStop();
        // Stops the animation while the screen is not visible.
        mHandler.removeMessages(MSG_PROGRESS_TIMER);
	}

    @Override
    protected void onStart() {
		CompanionUtilLogUtil.v(TAG, "onStart");
        super.onStart();
        // Removing first keeps a restart from queuing a second self-rescheduling loop, which would
        // double the spin speed.
        mHandler.removeMessages(MSG_PROGRESS_TIMER);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PROGRESS_TIMER), PROGRESS_TIMER);
    }

    @Override
    protected void onDestroy() {
		CompanionUtilLogUtil.v(TAG, "onDestroy");
    	super.onDestroy();

        // terminate here releases whatever onPause did not, such as when the activity was not
        // finishing at pause time.
        mHandler.removeMessages(MSG_PROGRESS_TIMER);

        terminate();
    }

	/**
	 * 物理ボタンの処理
	 *
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch(event.getAction()) {
			case KeyEvent.ACTION_DOWN:
				switch(event.getKeyCode()) {
					// Back on key press finishes with RESULT_CANCELED and returns false, so the
					// event never reaches super; other keys fall through to the break and reach
					// super.
					case KeyEvent.KEYCODE_BACK:
                        finishResult(null, Activity.RESULT_CANCELED, 0, 0);
                        return false;
                    default:
						break;
				}

			case KeyEvent.ACTION_UP:
			default:
				break;
		}

		return super.dispatchKeyEvent(event);
	}

    /**
     * キャンセルボタンタップの処理
     */
    public void onButtonCancelClick(View view) {
        CompanionUtilLogUtil.d(TAG, "onButtonCancelClick");

        finishResult(null, Activity.RESULT_CANCELED, 0, 0);
    }

	@Override
	public void onResultReady(int type, Object object) {
		// Service results are only logged; authorization progress comes through the
		// account-manager callbacks instead.
		CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + type + "]");
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean result = CompanionUtilRuntimePermissionUtils.verifyPermissions(grantResults);
        boolean isNeverAskAgain = CompanionUtilRuntimePermissionUtils.isAlreadySetNeverAskAgain(this, permissions);
        // isNeverAskAgain is only logged; a denial is handled the same way either way.
        CompanionUtilLogUtil.i(TAG, "onRequestPermissionsResult[" + requestCode + "][" + result + "][" + isNeverAskAgain + "]");

        switch(requestCode) {
            case REQUEST_PERMISSION_FOR_AUTHORIZE:
                if (result) {
                    mOAuthClient.setup(this);
                    // Granted permissions lead to the same setup and authorization that
                    // preparePermissions runs when they were already held.
                    doAuthorize();

                } else {
                    // A denial finishes with result code 6 and the fixed detail code, with no
                    // stored error.
                    finishResult(null, 6, getErrorDetail(), 0);
                }
                break;

            default:
                break;
        }
    }

    /**
     * 進捗画像の回転
     *
     */
	@SuppressWarnings("javadoc")
	private void rotateProgressImage() {
		ImageView imageView = (ImageView)findViewById(R_id("com_ralverio_companionutil_id_phone_loading_image_view"));

        // Without the image view nothing is drawn, but the next tick is still scheduled.
        if (imageView != null) {
			if(mLoadingBitmap == null){
				mLoadingBitmap = BitmapFactory.decodeResource(
                        getResources(),
                        R_drawable("companionutil_drawable_podracer_loading_blue")
                );
			}
            final int loadingWidth = mLoadingBitmap.getWidth();
            final int loadingHeight = mLoadingBitmap.getHeight();
            final float imageWidth = imageView.getWidth();
            final float imageHeight = imageView.getHeight();

            Matrix matrix = new Matrix();
            // Rotates about the bitmap's centre, then scales to the view; a 100x100 bitmap in a
            // 200x150 view scales by 2 and 1.5.
            matrix.postRotate(mDegree, loadingWidth / 2.0f, loadingHeight / 2.0f);
            matrix.postScale(imageWidth / loadingWidth, imageHeight / loadingHeight);

            mDegree += PROGRESS_ROTATE_DEGREE;
            // MATRIX scale type is required for setImageMatrix to take effect.
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
            imageView.setImageMatrix(matrix);
		}

        // The loop reschedules itself and stops only through removeMessages or the handler's
        // finishing check.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PROGRESS_TIMER), PROGRESS_TIMER);  // タイマースタート
	}

    // モード定義
    enum Mode {
        UNKNOWN,
        AUTH,
    }

    private int getErrorDetail() {
        // Fixed detail code sent with both error and permission-denied results.
        return -2131227647;
    }

    /**
     * PSNの内部で発生したエラー値を保存する
     */
    private void setPsnError(CompanionUtilNpAccountManagerResult result){
        int psnError = result.getReasonCode();
        int versaErrorHttpStatusCode = result.getVersaErrorHttpStatusCode();
        int versaErrorCode = result.getVersaErrorCode();

        // A non-zero HTTP status takes priority; its status and code are combined by
        // SCE_AUTH_SERVER_ERROR_SERVER_JSON_CODE, otherwise the reason code is stored as is.
        if (versaErrorHttpStatusCode != 0) {
            setPsnError(versaErrorHttpStatusCode, versaErrorCode);
        } else {
            mPsnError = psnError;
        }
    }

    /**
     * PSNの内部で発生したエラー値を保存する
     */
    private void setPsnError(int httpStatusCode, int serverJsonCode) {
        mPsnError = CompanionUtilSceServerError.SCE_AUTH_SERVER_ERROR_SERVER_JSON_CODE(serverJsonCode, httpStatusCode);
    }

    /**
     * PSNの内部で発生したエラー値を保存する
     */
    private void setPsnError(int psnError){
        mPsnError = psnError;
    }

    /**
     * @return PsnError
     */
    private int getPsnError(){
        return mPsnError;
    }

    /**
     * 終了
     */
    private void terminate() {
        // The dialog and the binding are released whether or not the service is connected; the
        // rest of the cleanup runs only while it is. Clearing the fields makes repeated calls
        // harmless.
        if (mFailDialog != null) {
            mFailDialog.dismiss();
            mFailDialog = null;
        }
        if (mSessionServiceIf != null) {
            if (mMode == Mode.AUTH) {
                // 認可処理：キャンセル
                mOAuthClient.cancel();
            }

            // サービスからコールバックを削除する
            mSessionServiceIf.unregisterCallback(this);

            mSessionServiceIf = null;
        }
        if (mIsBound) {
            // サービスのバインドを解除する
            this.unbindService(mConnection);
            mIsBound = false;
        }
    }

    /**
     * エラー通知
     */
    private void onErrorOccurred(boolean isSignout) {
        String message = this.getResources().getString(R_string("com_ralverio_companionutil_msg_error_occurred"))
                + "\n";
        int psnError = getPsnError();
        // The value prints as eight upper-case hex digits; 31 becomes (C-0000001F) and -1,
        // formatted as two's complement, becomes (C-FFFFFFFF).
        message += "(C-" + String.format(Locale.ENGLISH, "%08x", psnError).toUpperCase(Locale.ENGLISH) + ")";

        onErrorOccurred(message, isSignout);
    }

    /**
     * エラー通知
     * @param message メッセージ
     */
	private void onErrorOccurred(String message, final boolean isSignout) {
		// A second error while the dialog is open is dropped, and its message never appears.
		if (mFailDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    this,
                    R.style.CompanionUtil_Theme_DialogAlert
            );

			builder.setMessage(message);
            builder.setPositiveButton(
                    getResources().getString(R_string("com_ralverio_companionutil_msg_ok")),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The OK button and cancelling the dialog run the same steps, so every
                            // way out of the dialog either retries or finishes.
                            if (mFailDialog != null) {
                                mFailDialog.dismiss();
                                mFailDialog = null;
                            }

                            if (isSignout) {
                                doAuthorizeAsAnotherUserProcess();

                            } else {
                                // Without sign-out the activity finishes with result code 3, the
                                // fixed detail code and the stored error value.
                                finishResult(null, 3, getErrorDetail(), getPsnError());
                            }
                        }
                    }
            );
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (mFailDialog != null) {
                        mFailDialog.dismiss();
                        mFailDialog = null;
                    }

                    if (isSignout) {
                        doAuthorizeAsAnotherUserProcess();

                    } else {
                        finishResult(null, 3, getErrorDetail(), getPsnError());
                    }
                }
            });

            // While finishing no dialog is shown and mFailDialog stays null.
            if (!isFinishing()) {
				mFailDialog = builder.show();
			}
		}
	}

    /**
     * 処理終了
     */
    private void finishResult(String authCode, int result, int errorDetail, int psnError) {
		CompanionUtilLogUtil.i(TAG, "finishResult");

        // The result code is stored both as the Intent's result and as the error in the data
        // object under the AuthorizationCodeData key.
        Intent intent = new Intent();
        CompanionUtilAuthorizationCodeData authorizationCodeData = new CompanionUtilAuthorizationCodeData();
        authorizationCodeData.setAuthCode(authCode);
        authorizationCodeData.setError(result);
        authorizationCodeData.setDetailError(errorDetail);
        authorizationCodeData.setPsnError(psnError);
        intent.putExtra(
                "AuthorizationCodeData",
                authorizationCodeData
        );
		// The result is set before finish so the caller receives it; finishing then pauses the
		// activity, where onPause runs terminate.
		setResult(result, intent);

		finish();
	}

    /**
     * 認可リクエスト
     */
    private void doAuthorize() {
        try {
            // Request code 266 goes straight to another-account authorization; 265 and 267 take
            // the normal path.
            if(mRequestCode != 266){
                doAuthorizeProcess();
            }else {
                doAuthorizeAsAnotherUserProcess();
            }
        } catch (ActivityNotFoundException e) {
            // ログインアクティビティが起動できない
            CompanionUtilLogUtil.e(TAG, "doAuthorize: No Activity");
            // An authorization screen that cannot be started shows the generic dialog with a zero
            // code, (C-00000000), and finishes on dismissal.
            setPsnError(0);
            onErrorOccurred(false);
        }
    }


    /**
     * 認可処理
     */
    private void doAuthorizeProcess() {
        // Set before the call so terminate cancels it if the activity ends first; the outcome
        // arrives in mAuthorizeCallback or mAuthorizeExceptionCallback.
        mMode = Mode.AUTH;

        // 認可処理 結果は、AccountManagerCallbackのrunが呼ばれる

        mOAuthClient.authorize(CompanionUtilStoreInitialInfo.getInstance().getAuthorizationClientId(),
                mAuthorizeCallback,
                mAuthorizeExceptionCallback
        );

    }

    /**
     * 別のアカウントで認可処理の実行
     */
    private void doAuthorizeAsAnotherUserProcess() {

        // The service, when connected, is told to force-close its session before the account
        // switch.
        if (mSessionServiceIf != null) {
            CompanionUtilLogUtil.d(TAG, "doAuthorizeAsAnotherUserProcess SERVICE_COMMAND_FORCE_CLOSE");
            mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
        }

        // 別のアカウントで再構築したいため
        mRequestCode = 266;

        // 認可のクリア。とりま全部
        CompanionUtilStoreToken.getInstance().clear();
        // Token, account and digest are all cleared, so nothing from the previous account remains
        // in these stores for the next digest check.
        CompanionUtilStoreAccount.getInstance().clear();
        CompanionUtilOAuthClient.clearDigest(getApplicationContext());

        mMode = Mode.AUTH;

        mOAuthClient.authorizeWithAnotherUser(CompanionUtilStoreInitialInfo.getInstance()
                        .getAuthorizationClientId(),
                mAuthorizeCallback,
                mAuthorizeExceptionCallback
        );
    }

    /**
     * 認可処理のためのパーミッションの用意。
     */
    private void preparePermissions() {
        // The client reports which runtime permissions its authorization needs.
        Set<String> runtimePermissions = mOAuthClient.getRequiredRuntimePermissions(this);
        // When all of them are held, authorization starts at once without prompting.
        if (CompanionUtilRuntimePermissionUtils.checkSelfPermissions(this, runtimePermissions)) {
            // ランタイムパーミッションが許可されているので何もせず初期化処理
            mOAuthClient.setup(this);

            // 認可処理の実行
            doAuthorize();

        } else {
            // パーミッションが許可されていないので許可をもらう
            if (CompanionUtilRuntimePermissionUtils.enableRuntimePermission(this)) {
                CompanionUtilRuntimePermissionUtils.requestPermissions(
                        this,
                        runtimePermissions,
                        REQUEST_PERMISSION_FOR_AUTHORIZE);

            } else {
                // When runtime permissions cannot be requested, the activity finishes with the
                // same code 6 used for a denial.
                finishResult(null, 6, getErrorDetail(), 0);
            }
        }
    }
}
