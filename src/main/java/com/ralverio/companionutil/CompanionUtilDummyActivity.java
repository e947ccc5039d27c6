/*
 * Serves as an invisible go-between screen whose behaviour is chosen by the "request_code" extra.
 * Code 256 binds CompanionUtilSessionService and chains sign-in, discovery and connect screens
 * through startActivityForResult, then returns a CompanionUtilServerData to the caller. Codes
 * 258–260 echo a result code back after a short delay. Codes 261–267 check the network and hand
 * off to a sign-in or authorization screen that answers the caller directly. Results that arrive
 * before the service connects are parked in mActivityResult and replayed from onServiceConnected.
 * A network failure shows a dialog whose dismissal returns an error payload shaped for the request
 * code.
 */
package com.ralverio.companionutil;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;

import java.util.concurrent.ConcurrentHashMap;

/**
 * @brief	ダミー画面アクティビティ
 * @note	内部の処理に使用するためAppに公開されるべきクラス群ではない
 */
public class CompanionUtilDummyActivity extends CompanionUtilBaseLegacyActivity implements ICompanionUtilSessionServiceCallback {
	private final static String TAG = CompanionUtilDummyActivity.class.getSimpleName();

	// requestCode
	private static final int COMMAND_SIGNIN = 1;					// connect/startRemotePlay サインイン画面
	private static final int COMMAND_DISCOVERY = 2;					// connect/startRemotePlay ディスカバリー画面
	private static final int COMMAND_CONNECT = 3;					// connect/startRemotePlay コネクト画面


	/**
	 * Non-null only between onServiceConnected and disconnect or destroy; onActivityResult uses
	 * null here to decide whether to park a result instead of handling it.
	 */
	private ICompanionUtilSessionService mSessionServiceIf = null;	// RemotePlay共通機能IF
	/**
	 * Set right after bindService so onDestroy unbinds; only request code 256 binds.
	 */
	private boolean mIsBound = false;
	/**
	 * Also picks which error payload setNoNetworkResultAndFinish builds.
	 */
	private int mRequestCode = 0;									// 引継ぎrequestCode
	/**
	 * Starts as the "ServerData" extra for request 256, which may be null; discovery and connect
	 * results replace it, and setResultAndFinish returns whatever it holds.
	 */
	private CompanionUtilServerData mServerData;					// PS4データ
	/**
	 * Set only by finishDelayed and never reset, so Back stays enabled from then on.
	 */
	private boolean mOnFinishDelayed = false;						// 遅延finish中かどうか（Backキー有効化判定）
	/**
	 * Holds at most one dialog; showNetworkErrorDialog dismisses any previous one before storing
	 * the new one.
	 */
	private AlertDialog mAlertDialog = null;

	/**
	 * Holds a single pending result; a second result arriving before the service connects
	 * overwrites the first.
	 */
	ActivityResult mActivityResult = null;							// ActivityResult引き継ぎ用（onServiceConnected前にActivityResultが起きたとき用）


	/**
	 * ActivityResult引き継ぎ用
	 */
	private static class ActivityResult {
		int requestCode;
		int resultCode;
		Intent  data;

		ActivityResult(int requestCode, int resultCode, Intent  data) {
			this.requestCode = requestCode;
			this.resultCode = resultCode;
			this.data = data;
		}
	}
	
	
	
	/**
	 * onCreate()
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CompanionUtilLogUtil.d(TAG, "onCreate start");

		// 再生成時は何もせず終了
		if(savedInstanceState != null) {
			// On recreation the activity finishes without calling setResult, so the caller
			// receives the default RESULT_CANCELED with no data.
			finish();
			return;
		}
		
		// statusbar色設定
		final boolean hasStatusBarColor = getIntent().getBooleanExtra("hasStatusBarColor", false);
		if (hasStatusBarColor) {
			setStatusBarTransparentColor();
		}
		
		// 各種Extras
		mRequestCode = getIntent().getIntExtra("request_code", 0);
		final int resultCode = getIntent().getIntExtra("result_code", 0);	// 指定なければ0

		switch(mRequestCode)
		{
		// Only this path binds the service, and it requires Wi-Fi specifically, while the other
		// paths accept any network connection.
		case 256:
		 {	// Sign In -> Discovery -> Connect
			 // WiFi接続確認（接続できていなければエラーダイアログ表示後このclassは終了）
			 if(!CompanionUtilManager.isWifiConnected(this)) {
				 // The activity stays open behind the dialog; its OK button or cancel ends it with
				 // an error result.
				 showNetworkErrorDialog();
				 return;
			}
			 
			// サービス開始
			mServerData = (CompanionUtilServerData)getIntent().getSerializableExtra("ServerData");
			// BIND_AUTO_CREATE starts the service if needed; the flow resumes asynchronously in
			// mConnection.onServiceConnected, not in onCreate.
			bindService(new Intent(this, CompanionUtilSessionService.class), mConnection, Context.BIND_AUTO_CREATE);
			mIsBound = true;
			// (以後mConnectionクラスで処理継続)
			break;
		}
		case 258:
		case 259:
		case 260:
			// The caller's result_code becomes this activity's result with no data Intent; for
			// example, result_code 3 reaches the caller as resultCode 3 about 500 ms later.
			setResult(resultCode);
			finishDelayed(500);		// 500msec待ってfinish
			return;
		case 261:
		case 262:
		 {
			// ネットワーク接続確認（接続できていなければエラーダイアログ表示後このclassは終了）
			if(!CompanionUtilManager.isNetworkConnected(this)) {
				showNetworkErrorDialog();
				return;
			 }
			// SignInActivityを立ち上げる。 結果は呼び出し元へ転送される
			Intent intent = new Intent(this, CompanionUtilSigninActivity.class);
			// With FLAG_ACTIVITY_FORWARD_RESULT the started activity inherits this activity's
			// result target, so its setResult reaches the original caller; this activity must
			// therefore finish without setting a result of its own.
			intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			intent.putExtra("request_code", mRequestCode);
			startActivity(intent);
			finish();		// 結果は転送されるので自身は終了
			return;
		}
		case 263:
		case 264:
			{
			// ネットワーク接続確認（接続できていなければエラーダイアログ表示後このclassは終了）
			if(!CompanionUtilManager.isNetworkConnected(this)) {
				showNetworkErrorDialog();
				return;
			 }
			// SignInActivity(透過)を立ち上げる。 結果は呼び出し元へ転送される
			Intent intent = new Intent(this, CompanionUtilSigninTransparentActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			intent.putExtra("request_code", mRequestCode);
			// Only the transparent variants receive "type" and the status-bar flag; "type"
			// defaults to 0 when absent.
			intent.putExtra("type", getIntent().getIntExtra("type", 0));
			intent.putExtra("hasStatusBarColor", hasStatusBarColor);
			startActivity(intent);
			finish();		// 結果は転送されるので自身は終了
			return;
		}
		case 265:
		case 266:
		{
			// ネットワーク接続確認（接続できていなければエラーダイアログ表示後このclassは終了）
			if(!CompanionUtilManager.isNetworkConnected(this)) {
				showNetworkErrorDialog();
				return;
			 }
			// AuthorizeActivityを立ち上げる。 結果は呼び出し元へ転送される
			Intent intent = new Intent(this, CompanionUtilAuthorizeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			intent.putExtra("request_code", mRequestCode);
			startActivity(intent);
			finish();		// 結果は転送されるので自身は終了
			return;
		}
		case 267:
			{
			// ネットワーク接続確認（接続できていなければエラーダイアログ表示後このclassは終了）
			if(!CompanionUtilManager.isNetworkConnected(this)) {
				showNetworkErrorDialog();
				return;
			 }
			// Authorize Transparent Activityを立ち上げる。 結果は呼び出し元へ転送される
			Intent intent = new Intent(this, CompanionUtilAuthorizeTransparentActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			intent.putExtra("request_code", mRequestCode);
			intent.putExtra("type", getIntent().getIntExtra("type", 0));
			intent.putExtra("hasStatusBarColor", hasStatusBarColor);
			startActivity(intent);
			finish();		// 結果は転送されるので自身は終了
			return;
		}
		// Any other request code starts nothing and sets no result.
		default:
			break;
		}
	}



	/**
	 * Backキーでは閉じさせない（遅延finish中(mOnFinishDelayedがtrue)の場合のみBackキー有効）
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the BACK down event is consumed; every other key and action still goes to super.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				if (!mOnFinishDelayed) {
					CompanionUtilLogUtil.d(TAG, "dispatchKeyEvent KEYCODE_BACK canceled");
					return true;
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}
	

	/**
	 * onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		CompanionUtilLogUtil.d(TAG, "onResume()");
	}

	/**
	 * onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		CompanionUtilLogUtil.d(TAG, "onDestroy()");

		// サービス解放
		if(mSessionServiceIf != null) {
			// Unregistering before dropping the reference stops the service from calling back into
			// a destroyed activity.
			mSessionServiceIf.unregisterCallback(this);
			mSessionServiceIf = null;
		}
		// Released even when no service reference is held.
		if (mIsBound) {
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	/**
	 * 	 ActivityResult受け取り
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		CompanionUtilLogUtil.d(TAG, "onActivityResult requestCode[" + requestCode + "],resultCode[" + resultCode + "]");

		if(mSessionServiceIf == null) {
			// onServiceConnected()前に来たActivityResultはフィールドに格納（フィールドに格納することでonServiceConnected後に再度キックする）
			mActivityResult = new ActivityResult(requestCode, resultCode, data);
			// (以後onServiceConnected()で処理継続)
			return;
		}
		mActivityResult = null;		// 一度処理した場合は二重処理を避けるためnullクリア
		
		switch(requestCode)
		{
		// On failure the error comes from the returned SigninData if there is one, otherwise from
		// resultCode itself. For example, a plain cancel (RESULT_CANCELED, 0) gives error 0 and
		// detail 0. Either way the caller still receives RESULT_OK, with the failure recorded
		// inside ServerData.
		case COMMAND_SIGNIN:
			{	// サインイン画面
				if(resultCode != RESULT_OK) {
					// Signin失敗 : エラーとしてfinish
					mServerData = new CompanionUtilServerData("", "", "", 0);
					CompanionUtilSigninData signinData = null;
					if (data != null) {
						Bundle bundle = data.getExtras();
						if(bundle != null) {
							signinData = (CompanionUtilSigninData)bundle.getSerializable("SigninData");
						}
					}
					if (signinData != null) {
						mServerData.setError(signinData.getError());
						mServerData.setDetailError(signinData.getDetailError());
					}
					else {
						mServerData.setError(resultCode);
						mServerData.setDetailError(0);
					}
					setResultAndFinish();		// サインイン失敗
					break;
				}

				// Signin成功 : Discovery処理へ
				doConnectAndStartGame(false);
			}
			break;
		case COMMAND_DISCOVERY:
			{	// Discovery画面
				// isDiscoverySuccess also replaces mServerData with the discovered server, which
				// is then pushed to the service before the connect screen opens.
				if(isDiscoverySuccess(data)) {
					// Discoverty成功 : Command_Connectへ
					ConcurrentHashMap<String, Object> param = new ConcurrentHashMap<String, Object>();
					param.put("ServerData", mServerData);
					mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_SET_SERVERDATA, param);
					// Discoverty成功 : ConnectActivityへ
					startConnectingActivity(false, false);

					// ConnectActivityの結果は自classでonActivityResultで帰る
					// (以後onActivityResult()のCOMMAND_CONNECT個所で処理継続)
				} else {
					// Discoverty失敗 : エラーとしてfinish
					mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_STOP_DISCOVERY, null);
					setResultAndFinish();		// Discovery失敗
				}
			}
			break;
		case COMMAND_CONNECT:
			{	// Connect画面
				// 返り値設定
				if (mServerData == null) {
					mServerData = new CompanionUtilServerData("", "", "", 0);
				}
				if(data != null) {
					CompanionUtilServerData serverData = (CompanionUtilServerData)data.getSerializableExtra("ServerData"); 
					if(serverData != null) {
						mServerData = serverData;
					}
				}
				// Error -1 marks success, the same value isDiscoverySuccess accepts.
				if(resultCode == RESULT_OK) {
					// コネクト成功
					if(data != null) {
						Bundle bundle = data.getExtras();
						if(bundle != null) {
							String runningAppName = bundle.getString("runningAppName", null);
							mServerData.setRunningAppName(runningAppName);
							String connectableGameNpTitleId = bundle.getString("connectableGameNpTitleId", null);
							mServerData.setConnectableGameNpTitleId(connectableGameNpTitleId);
						}
					}
					mServerData.setError(-1);
					mServerData.setDetailError(0);
					setResultAndFinish();		// コネクト成功
					break;
				}

				// Result code 3 is passed on as error 3, with the detail taken from the
				// "errorDetail" extra.
				if(resultCode == 3) {
					// コネクト失敗
					CompanionUtilLogUtil.d(TAG, "onActivityResult ERROR_SESSION_FAILED");
					mServerData.setError(3);
					Bundle bundle = data.getExtras();
					mServerData.setDetailError(bundle.getInt("errorDetail"));
					setResultAndFinish();		// コネクト失敗
					break;
				}

				// Code 101 loops back to discovery; the next discovery result overwrites
				// mServerData.
				if(resultCode == 101) {
					// 再度ディスカバリ画面に戻る
					mServerData.setError(0);
					mServerData.setDetailError(0);
					startDiscoveryActivity(false);
					break;
				}

				// コネクト失敗
				// 終了
				mServerData.setError(0);
				mServerData.setDetailError(0);
				setResultAndFinish();		// (予期せぬ場合)リモートプレー失敗
				break;
			}
		default:
			CompanionUtilLogUtil.e(TAG, "onActivityResult default");
			break;
		}
	}
	
	
	/**
	 * Activity終了処理(RESULT_OK)
	 */
	private void setResultAndFinish() {
		// The result code is RESULT_OK even on failure; callers read the outcome from the
		// ServerData error, where -1 means success and any other value is a failure code.
		Intent intent = new Intent();
		intent.putExtra("ServerData", mServerData);
		setResult(RESULT_OK, intent);
		CompanionUtilLogUtil.d(TAG, "setResult ServerData[" + mServerData.getName() + "]");
		finish();
	}

	/**
	 * Activity終了処理(Error)
	 */
	private void setNoNetworkResultAndFinish() {

		// Each request family gets result code 3 plus its own payload type, all with error 3 and
		// the same detail value: ServerData for 256, SigninData for 261–264 and
		// AuthorizationCodeData for 265–267. Other codes finish with no result set.
		switch (mRequestCode) {
		case 256:
		{
			Intent intent = new Intent();
			CompanionUtilServerData serverData = new CompanionUtilServerData("", "", "", 0);
			serverData.setError(3);
			serverData.setDetailError(-2131228671);
			intent.putExtra("ServerData", serverData);
			setResult(3, intent);
		}
		break;
		case 261:
		case 262:
		case 263:
		case 264:
		{
			Intent intent = new Intent();
			CompanionUtilSigninData signinData = new CompanionUtilSigninData();
			signinData.setError(3);
			signinData.setDetailError(-2131228671);
			intent.putExtra("SigninData", signinData);
			setResult(3, intent);
		}
			break;
		case 265:
		case 266:
		case 267:
		{
			Intent intent = new Intent();
			CompanionUtilAuthorizationCodeData authorizationCodeData = new CompanionUtilAuthorizationCodeData();
			authorizationCodeData.setError(3);
			authorizationCodeData.setDetailError(-2131228671);
			intent.putExtra("AuthorizationCodeData", authorizationCodeData);
			setResult(3, intent);
		}
		default:
			break;
		}

		finish();
	}
	
	

	/**
	 * ディスカバリー成功判定
	 * @param data
	 * @return
	 */
	private boolean isDiscoverySuccess(Intent data) {
		// Any exception, such as null data, a null bundle, a missing extra or a wrong type, yields
		// an empty ServerData and false. Success needs error -1 and a bound service, and the
		// method overwrites mServerData either way.
		boolean result = false;
		try {
			// 返り値からサーバ情報を取得
			Bundle bundle = data.getExtras();
			mServerData = (CompanionUtilServerData)bundle.getSerializable("ServerData");
			CompanionUtilLogUtil.v(TAG, "getResult=" + mServerData.getName());
			CompanionUtilLogUtil.v(TAG, "getResult=" + mServerData.getIpAddress());
			CompanionUtilLogUtil.v(TAG, "getResult=" + mServerData.getPort());
			if (mServerData.getError() == -1 &&
					mSessionServiceIf != null) {
				result = true;
			}
			else {
				result = false;
			}
		} catch (Exception e) {
			mServerData = new CompanionUtilServerData("","","",0);
			mServerData.setError(0);
			mServerData.setDetailError(0);
			result = false;
		}
		return result;
	}



	/**
	 *  コネクト画面の立ち上げ
	 * @param animationOff：false の場合は画面遷移アニメーションなし
	 */
	private void doConnectAndStartGame(boolean animationOff) {
		// 既に接続済みのセッションがあるかどうか。あればここではプレー状態にするのみ。
		String[] sessions = mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_SESSION_ALIVE, null);
		// The SESSION_ALIVE command returns the live session list; connected is true when that
		// list is non-empty. Supplied server data goes straight to the connect screen, with
		// start_mode following connected. Without it, a live session takes its server data from
		// the service, and no session means discovery.
		CompanionUtilStringArray sessionStringArray = new CompanionUtilStringArray(sessions);
		boolean connected = !sessionStringArray.isEmpty();

		if (mServerData != null) {
			startConnectingActivity(animationOff, connected);														// connected = 接続済みへ
		}
		else {
			if (connected) {
				// 接続済みセッションがあり、且つ外部からの指定が無い場合はデータを取得して接続済み画面へ
				mServerData = mSessionServiceIf.getServerData();
				startConnectingActivity(animationOff, true);			// connected = 接続済みへ
			}
			else {
				startDiscoveryActivity(animationOff);
			}
		}
	}

	/**
	 * SignInActivityの立ち上げ
	 * @param animationOff : false の場合は画面遷移アニメーションなし
	 */
	private void startSigninActivity(boolean animationOff)
	{
		Intent intent = new Intent(this, CompanionUtilSigninActivity.class);
		if(!animationOff) {
			// 画面遷移アニメーションなし
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);	
		}
		// The outcome comes back to onActivityResult under COMMAND_SIGNIN.
		startActivityForResult(intent, COMMAND_SIGNIN);
	}
	
	/**
	 *  DiscoveryActivityの立ち上げ
	 * @param animationOff : false の場合は画面遷移アニメーションなし
	 */
	private void startDiscoveryActivity(boolean animationOff) {
		Intent intent = new Intent(this, CompanionUtilDiscoveryActivity.class);
		if(!animationOff) {
			// 画面遷移アニメーションなし
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);	
		}
		startActivityForResult(intent,  COMMAND_DISCOVERY);
	}

	/**
	 *  ConnectActivityの立ち上げ
	 * @param animationOff : false の場合は画面遷移アニメーションなし
	 * @param connected : すでにRemotePlayセッションが出来ているかどうか
	 */
	private void startConnectingActivity(boolean animationOff, boolean connected) {
		Intent intent = new Intent(this, CompanionUtilConnectingActivity.class);
		int startMode;
		if (connected) startMode = 1;		// 接続済み
		else startMode = 0;					// (未接続)コネクト開始
		// Sends 1 when a session already exists and 0 to start a new connection.
		intent.putExtra("start_mode", startMode);

		if (!animationOff) {
			// 画面遷移アニメーションなし
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		}
		// 結果は自classでonActivityResultで帰る
		startActivityForResult(intent, COMMAND_CONNECT);
	}



	/**
	 * 	Service接続イベントリスナ
	 */
	private final ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			CompanionUtilLogUtil.d(TAG, "onServiceConnected()");
			
			// The cast assumes the in-process binder type; if getService returns null, the method
			// logs and stops, and no screen is started.
			mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder)service).getService();
			if(mSessionServiceIf == null) {
				CompanionUtilLogUtil.e(TAG, "getService() is failed");
				return;
			}
			// Registration is undone in onDestroy and onServiceDisconnected; onResultReady only
			// logs.
			mSessionServiceIf.registerCallback(CompanionUtilDummyActivity.this);

			// サービス接続後、onActivityResultが受信されている時は受信したActivityResultを処理
		    // （onServiceConnected前に来たActivityResultはフィールドに格納している）
			if (mActivityResult != null) {
				// Replaying a parked result and returning skips the token and sign-in branch
				// below, so the flow is not started twice.
				onActivityResult(mActivityResult.requestCode, mActivityResult.resultCode, mActivityResult.data);
				return;
			}

			// Supplied server data reaches the service first. Then a stored access token leads to
			// doConnectAndStartGame(true), keeping animations. Without a token, sign-in opens if a
			// network is connected; otherwise the error dialog is shown.
			if(mServerData != null) {
				// 指定されたサーバ情報をサービスに設定
				ConcurrentHashMap<String, Object> param = new ConcurrentHashMap<String, Object>();
				param.put("ServerData", mServerData);
				mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_SET_SERVERDATA, param);
			}

			// アクセストークンの有無とネットワーク状態に応じた処理実施
			if (CompanionUtilStoreToken.getInstance().hasAccessToken()) {
				// データあり(ネットワーク接続状態に関係なく)は即Sign In完了処理実施

				// 状態に応じた画面遷移
				doConnectAndStartGame(true);
				// (以後、onActivityResult()で処理継続)

				} else {
				// データ無し
				if(CompanionUtilManager.isNetworkConnected(CompanionUtilDummyActivity.this)) {
					// ネットワーク接続中の場合はSign in画面へ
					startSigninActivity(true);
					// (以後、onActivityResult()で処理継続)
				} else {
					// ネットワーク未接続中の場合はエラーダイアログ表示
					showNetworkErrorDialog();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
	   		// After this, mSessionServiceIf is null, so later results get parked; mIsBound stays
	   		// true, so onDestroy still unbinds.
	   		CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");
			if(mSessionServiceIf != null)
			{
				mSessionServiceIf.unregisterCallback(CompanionUtilDummyActivity.this);
				mSessionServiceIf = null;
			}
		}
	};

	
	/**
	 * 通信処理完了時の通知（ICallback）
	 */
	@Override
	public void onResultReady(int recv, Object object){
		CompanionUtilLogUtil.d(TAG, "onResultReady recv[" + recv + "]");
	}

	
	/**
	 * ネットワークエラーダイアログ
	 */
	private void showNetworkErrorDialog()  {
		// Both the OK button and cancelling the dialog end the activity with
		// setNoNetworkResultAndFinish.
		dismissAlertDialog();
		String message = getResources().getString(R_string("com_ralverio_companionutil_msg_error_network_connection"));

		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CompanionUtil_Theme_DialogAlert);
		builder.setMessage(message);
		builder.setPositiveButton(getResources().getString(R_string("com_ralverio_companionutil_msg_ok")), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismissAlertDialog();
				setNoNetworkResultAndFinish();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dismissAlertDialog();
				setNoNetworkResultAndFinish();
			}
		});
		// When the activity is already finishing, no dialog is shown and no error result is set.
		if (!isFinishing()) {
			mAlertDialog = builder.show();
		}
	}

	/**
	 * ネットワークエラーダイアログを閉じる。
	 */
	private void dismissAlertDialog() {
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
			mAlertDialog = null;
		}
	}

	
	/**
	 * 即時Finishせずに、遅延させてfinish
	 */
	private void finishDelayed(long msec) {
		// The flag is set before posting, so Back works during the wait. new Handler() uses the
		// calling thread's looper, which is the main thread when called from onCreate.
		mOnFinishDelayed = true;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				CompanionUtilLogUtil.d(TAG, "finish call");
				// Skips finishing again if Back already finished the activity;
				// overridePendingTransition(0,0) suppresses the closing animation.
				if (!isFinishing()) {
					finish();
					overridePendingTransition(0,0);
				}
			}
		}, msec);
    }


}
