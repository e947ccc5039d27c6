/*
 * Drives one companion server from discovery through login, with an optional PIN or passcode
 * screen, to a boot request, then returns a result intent to the caller. The server is reached
 * through a bound session service. Its callbacks enter through onResultReady and are mostly
 * reposted to a weakly held Handler, which also carries the timeout messages. mState gates each
 * handler so that late replies after a phase change are ignored. STATE_START_TERMINATE makes
 * finishResult and finish run their teardown once. Callers choose the first phase with
 * KEY_START_MODE and read KEY_ERROR_DETAIL, plus server data, boot title name and a matched title
 * ID on success.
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
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts as the session service's callback target between onServiceConnected and onDestroy or
 * onServiceDisconnected.
 */
public class CompanionUtilConnectingActivity extends CompanionUtilBaseActivity implements
		ICompanionUtilSessionServiceCallback {

	private static final String TAG = "CompanionUtilConnectingActivity";

	/** 開始種別(通信開始) */
	static final int MODE_LOGIN = 0;
	/** 開始種別(アプリ起動) */
	static final int MODE_START_GAME = 1;

	/** 開始種別 */
	static final String KEY_START_MODE = "start_mode";
	/** コンパニオンアプリとの接続情報 */
	static final String KEY_SERVER_DATA = "ServerData";
	/** エラーコード */
	static final String KEY_ERROR_DETAIL = "errorDetail";
	/** 起動したアプリ名 */
	static final String KEY_RUNNING_APP_NAME = "runningAppName";
	/** アプリに対応したNP Titleid */
	static final String KEY_CONNECTABLE_NP_TITLE_ID = "connectableGameNpTitleId";

	/** 画面表示期間 */
	private static final int DISPLAY_TIME = 2000;
	/** 探索タイムアウト期間 */
	private static final int DISCOVERY_TIMEOUT = 3000;
	/** ログインタイムアウト期間 */
	private static final int LOGIN_TIMEOUT = 60 * 1000;
	/** アプリ起動タイムアウト期間 */
	private static final int GAME_BOOT_TIMEOUT = 10 * 60 * 1000;
	/** Wake Up sentタイムアウト期間*/
	private static final int WAKEUP_LOGIN_TIMEOUT = 3 * 60 * 1000;

	/** 画面表示タイマー */
	private static final int MSG_DISPLAY_TIMER = 3;
	/** 探索タイムアウト */
	private static final int MSG_DISCOVERY_TIMER = 4;
	/** アプリ起動タイムアウト */
	private static final int MSG_GAME_BOOT_TIMER = 5;
	/** ログインタイムアウト */
	private static final int MSG_LOGIN_TIMER = 6;

	/** Wake Up Dialog 表示中タイムアウト */
	private static final int MSG_LOGIN_WAKEUP_TIMER = 7;

	/** コンパニオンアプリ追加通知 */
	private static final int MSG_ADD_SERVER = 8;
	/** コンパニオンアプリ状態変更通知 */
	private static final int MSG_CHANGE_SERVER = 9;

	/** ログイン応答 */
	private static final int MSG_RESULT_LOGIN = 1;
	/** アプリ起動応答 */
	private static final int MSG_RESULT_BOOT = 2;


	/** 探索処理 */
	private static final int STATE_DISCOVERY = 0;
	/** 探索失敗 */
	private static final int STATE_DISCOVERY_ERROR = 1;
	/** ログイン処理中 */
	private static final int STATE_LOGIN = 2;
	/** ログイン処理中 (PINCODE/PASSCODE入力待ち)*/
	private static final int STATE_LOGIN_PIN_PASS = 3;
	/** アプリ起動処理 */
	private static final int STATE_START_GAME = 4;
	/** アプリ起動完了 */
	private static final int STATE_START_GAME_DONE = 5;

	/** 終了ステータス */
	private static final int STATE_START_TERMINATE = -1;

	// GUI
	/** 通信状態 */
	private int mConnectingStatusTextId = -1;
	/** 接続機器 */
	private String mConnectingNameText = "";
	/** ログイン状態 */
	private int mConnectingProgressTextId = -1;
	/** プログレスバー*/
	private CompanionUtilProgressView mProgressView;

	/** サービス接続 */
	private ICompanionUtilSessionService mSessionServiceIf;
	/**
	 * Records that bindService was requested, so onDestroy unbinds once, even if the connection
	 * never arrived or was later lost.
	 */
	private boolean mIsBound = false;
	/** スレッドハンドラ */
	private final MyHandler mHandler = new MyHandler(this);

	/** ログイン失敗表示 */
	private AlertDialog mLoginFailDialog;
	/** アプリ起動失敗表示 */
	private AlertDialog mGameBootFailDialog;
	/** アプリ起動確認表示 */
	private AlertDialog mGameBootConfirmDialog;
	/** コンパニオンアプリとの接続情報 */
	private CompanionUtilServerData mServerData = null;

	/**
	 * エラーコード.
	 * エラー終了時に発生したエラーコードを一時的に保存します。
	 * ダイアログ表示後の画面終了処理で結果通知します。
	 */
	private int mErrorDetail;

	/** 実行中アプリ確認ダイアログ表示ID */
	private int mObstructionDialogId = 0;
	/** 実行中アプリ名 */
	private String mObstructionTitleName = null;
	/** 実行中アプリ名 */
	private String mObstructionTitleName2 = null;
	/** 起動アプリのTitle ID */
	private String mBootTitleId = null;
	/** 起動アプリ名 */
	private String mBootTitleName = null;
	/** Title ID一覧 */
	private ArrayList<String> mTitleIdList = null;

	/**
	 * Obstruction kind from the last CompanionUtilPacketBootResult2. The confirm dialog treats 3
	 * and 2 specially, and any other value gets the close-application text. A plain boot result
	 * resets it to 0.
	 */
	private int mObstructionType = 0;

	/** 処理状態 */
	private int mState;

	/** 開始態様 */
	private int mMode;

    /** コマンド:pincode入力 */
    private static final int COMMAND_PINCODE = 0;
    /** コマンド:passcode入力 */
    private static final int COMMAND_PASSCODE = 1;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//ステータスバーの色変更
		setStatusBarColor();

		// With no extra, login mode is used. Any value other than MODE_LOGIN makes
		// onServiceConnected go straight to startGame.
		mMode = getIntent().getIntExtra(KEY_START_MODE, MODE_LOGIN);

		// No title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Bind to service.
		bindService(new Intent(this, CompanionUtilSessionService.class), mConnection, Context.BIND_AUTO_CREATE);
		// Set right after the bind request so that onDestroy always pairs it with unbindService.
		mIsBound = true;
		// Inflates the layout before the service connects, so the findViewById calls in discovery,
		// login and startGame find their views. The initial -1 ids and empty name show blank text.
		updateView();
	}
	/**
	 * Holds a child-activity result that arrived while no service was connected.
	 * onServiceConnected replays it instead of starting discovery or boot.
	 */
	ActivityResult mActivityResult     = null;
	/**
	 * Plain holder for the three onActivityResult arguments.
	 */
	private static class ActivityResult{
		int requestCode = 0;
		int resultCode  = 0;
		Intent data     = null;
		ActivityResult(final int req, final int result, final Intent data) {
			this.requestCode = req;
			this.resultCode = result;
			this.data = data;
		}
	}
	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.
	 * Configuration)
	 */
	@Override
	public void onConfigurationChanged(final Configuration conf) {
		super.onConfigurationChanged(conf);
		CompanionUtilLogUtil.d(TAG, "onConfigurationChanged");
	}

	/**
	 * Rebuilds every label from the m* fields, where an id of -1 means empty text. This lets the
	 * screen be redrawn from state alone.
	 */
	private void updateView() {
		// Main layout.
		setContentView(R_layout("companionutil_layout_activity_connecting"));
		Toolbar toolbar = (Toolbar) findViewById(R_id("com_ralverio_companionutil_toolbar"));
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			// The toolbar navigation icon behaves like the cancel button; the View argument is
			// unused, so null is passed.
			toolbar.setNavigationOnClickListener (new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					onButtonCancelClick(null);
				}
			});
		}
		// コンパニオンアプリとの通信状態
		TextView textView = (TextView) findViewById(R_id("com_ralverio_companionutil_id_connecting_status_text"));
		textView.setText(((mConnectingStatusTextId != -1) ? getResources().getString(
				mConnectingStatusTextId) : ""));
		textView.setText(((mConnectingStatusTextId != -1) ? getResources().getString(
				mConnectingStatusTextId) : ""));

		// プログレスバー表示
		mProgressView = (CompanionUtilProgressView) findViewById(R_id("com_ralverio_companionutil_id_phone_loading_image_view"));
		// The progress view may be missing from the layout. It is started here and again in
		// onStart, and stopped in onStop.
		if (mProgressView != null) {
			mProgressView.onStart();
		}

		// コンパニオンアプリとのログイン状態
		TextView textView2 = (TextView) findViewById(R_id("com_ralverio_companionutil_id_connecting_progress_text"));
		textView2.setText(((mConnectingProgressTextId != -1) ? getResources()
				.getString(mConnectingProgressTextId) : ""));

		// 通信中コンパニオンアプリ名
		TextView textView3 = (TextView) findViewById(R_id("com_ralverio_companionutil_id_connecting_name_text"));
		textView3.setText(mConnectingNameText);
	}

	/**
	 * CancelButton
	 *
	 * @param v
	 */
	public void onButtonCancelClick(final View v) {
		// Ends with RESULT_CANCELED and error detail 0. finishResult also force-closes the session
		// if discovery or login is still running.
		finishResult(Activity.RESULT_CANCELED);
	}

	/**
	 * 戻るボタン押下時の処理
	 * @param event
	 * @return boolean
	 */
	@Override
	public boolean dispatchKeyEvent(@NonNull final KeyEvent event) {
	    // Only the key-down of BACK is consumed. Returning true keeps the default back handling
	    // from finishing without the result bundle that finishResult builds.
	    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
	        finishResult(RESULT_CANCELED);
			return true;
		}
		return super.dispatchKeyEvent(event);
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
		// Stops discovery and unregisters before dropping the reference, so the service no longer
		// calls back into this destroyed activity.
		if (mSessionServiceIf != null) {

			mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_STOP_DISCOVERY, null);
			mSessionServiceIf.unregisterCallback(this);
			mSessionServiceIf = null;
		}
		// Released even when no service reference is held.
		if (mIsBound) {
			unbindService(mConnection);
			mIsBound = false;
		}

		// Drops every queued message. The static handler outlives the activity's window, so
		// delayed timers could otherwise still fire; handleMessage also checks isFinishing.
		mHandler.removeMessages(MSG_RESULT_LOGIN);
		mHandler.removeMessages(MSG_RESULT_BOOT);
		mHandler.removeMessages(MSG_DISPLAY_TIMER);
		mHandler.removeMessages(MSG_DISCOVERY_TIMER);
		mHandler.removeMessages(MSG_GAME_BOOT_TIMER);
		mHandler.removeMessages(MSG_LOGIN_TIMER);
		mHandler.removeMessages(MSG_LOGIN_WAKEUP_TIMER);
		mHandler.removeMessages(MSG_ADD_SERVER);
		mHandler.removeMessages(MSG_CHANGE_SERVER);

		// 通信エラーダイアログ close
		dismissLoginFailDialog();
		dismissGameBootFailDialog();
		dismissGameBootConfirmDialog();

	}

	/**
	 * アプリ終了処理.
	 */
	@Override
	public void finish() {
		// finishResult sets STATE_START_TERMINATE before calling finish, so this force close runs
		// only when finish is reached some other way. finishResult's own choice not to force close
		// is therefore kept.
		if (mState != STATE_START_TERMINATE) {
			mState = STATE_START_TERMINATE;
			if (mSessionServiceIf != null) {
				mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
			}
		}
		super.finish();
	}

	/**
	 * コンパニオンアプリ通信サービス接続コールバック
	 */
	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder iBinder) {
			CompanionUtilLogUtil.d(TAG, "onServiceConnected");
			// Assumes the service returns its in-process SessionServiceBinder.
			final CompanionUtilSessionService.SessionServiceBinder binder = (CompanionUtilSessionService.SessionServiceBinder) iBinder;
			mSessionServiceIf = binder.getService();
			if (mSessionServiceIf == null) {
				CompanionUtilLogUtil.e(TAG, "getService() is failed");
				return;
			}

			// Registered before any command is sent, so add-server and result callbacks caused by
			// the commands below can reach this activity.
			mSessionServiceIf.registerCallback(CompanionUtilConnectingActivity.this);

			// The service's current server is the only target. Its guid later filters the add and
			// change notifications.
			mServerData =  mSessionServiceIf.getServerData();
			if (mServerData != null) {
				CompanionUtilLogUtil.v(TAG, "guid = " + mServerData.getGuid());
				CompanionUtilLogUtil.v(TAG, "addr = " + mServerData.getName());
				CompanionUtilLogUtil.v(TAG, "name = " + mServerData.getIpAddress());
				CompanionUtilLogUtil.v(TAG, "port = " + mServerData.getPort());
				CompanionUtilLogUtil.v(TAG, "status = " + mServerData.getStatus());

				// Title ID一覧を取得する
				final String[] titleIdArray = mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_GET_TITLE_ID, null);
				final CompanionUtilStringArray titleIdObj = new CompanionUtilStringArray(titleIdArray);
				mTitleIdList = titleIdObj.get();

				// A result that arrived before the connection takes priority over starting a new
				// phase.
				if (mActivityResult != null) {
					onActivityResult(mActivityResult.requestCode, mActivityResult.resultCode, mActivityResult.data);
				} else {
					if (mMode == MODE_LOGIN) {
						discovery();
					} else {
						startGame();
					}
				}
			} else {
				CompanionUtilLogUtil.e(TAG, "fail to get ServerData");
				// Without server data no phase can start, so the activity ends at once with result
				// code 3 and a fixed error detail.
				finishResult(3, -2131228415);
			}

		}

		@Override
		public void onServiceDisconnected(final ComponentName className) {
			CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");
			// The reference is cleared but mIsBound stays true, so onDestroy still unbinds.
			if (mSessionServiceIf != null) {

				mSessionServiceIf.unregisterCallback(CompanionUtilConnectingActivity.this);
				mSessionServiceIf = null;
			}
		}
	};

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		CompanionUtilLogUtil.d(TAG, "onActivityResult requestCode[" + requestCode + "],resultCode[" + resultCode
				+ "]");

		// The service is needed to act on the result, so it is kept and replayed by
		// onServiceConnected.
		if (mSessionServiceIf == null) {
			// サービス接続後に処理する
			mActivityResult = new ActivityResult(requestCode, resultCode, data);
			return;
		}else{
			mActivityResult = null;
		}

		// Request codes are the COMMAND_* values that loginHandler passes to
		// startActivityForResult.
		switch (requestCode) {

		// PinCode or PassCodeActivityよりのresult_code受信
		case COMMAND_PINCODE:
		case COMMAND_PASSCODE:
			// Returning to STATE_LOGIN re-arms the login gates. A failure below then makes
			// finishResult force-close the session, because the state is STATE_LOGIN.
			mState = STATE_LOGIN;

			if (resultCode == RESULT_OK) {
				updateSupportStandbyMode();
				startGame();
			} else {
				// On failure the child's result code is passed through unchanged, with the error
				// detail read from the extras it returned.
				final Bundle bundle = data.getExtras();
				final int errDetail = bundle.getInt(KEY_ERROR_DETAIL);
				finishResult(resultCode, errDetail);
			}
			break;

		default:
			CompanionUtilLogUtil.e(TAG, "onActivityResult default");
			break;

		}

	}

	/**
	 * 状態表示処理
	 */
	private void setStatus(){
		// Status 1 selects the running message, 2 the rest message, and any other value leaves the
		// label empty. Requires mServerData to be set.
		mConnectingStatusTextId = -1;
		if (mServerData.getStatus() == 1) {
			mConnectingStatusTextId = R_string("com_ralverio_companionutil_msg_comp_running");
		} else if (mServerData.getStatus() == 2) {
			mConnectingStatusTextId = R_string("com_ralverio_companionutil_msg_comp_rest");
		}
		TextView textView = (TextView) findViewById(R_id("com_ralverio_companionutil_id_connecting_status_text"));
		textView.setText(((mConnectingStatusTextId != -1) ? getResources().getString(
				mConnectingStatusTextId) : ""));

	}

	/**
	 * 探索処理
	 */
	private void discovery() {
		// 一旦disconnectさせる
		mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_STOP_DISCOVERY, null);
		// Stopping first restarts discovery from scratch even if a previous search was still
		// running.
		mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_START_DISCOVERY, null);

		// Arms two timers. If no matching server is added within 3000 ms, discovery fails. The
		// 60000 ms login timer covers discovery and login together, unless a standby server
		// extends it.
		mHandler.removeMessages(MSG_DISCOVERY_TIMER);
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_DISCOVERY_TIMER), DISCOVERY_TIMEOUT);

		mHandler.removeMessages(MSG_LOGIN_TIMER);
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_LOGIN_TIMER), LOGIN_TIMEOUT);

		// ログイン失敗ダイアログ表示Close
		dismissLoginFailDialog();

		// set connected title
		final TextView textView = (TextView) findViewById(R_id("com_ralverio_companionutil_id_connecting_name_text"));
		mConnectingNameText = mServerData.getName();
		textView.setText(mConnectingNameText);

		setStatus();

		// set connecting
		mConnectingProgressTextId = R_string("com_ralverio_companionutil_msg_comp_connecting");

		final TextView textView2 = (TextView) findViewById(R_id("com_ralverio_companionutil_id_connecting_progress_text"));
		textView2.setText(getResources().getString(mConnectingProgressTextId));

		// Clears the stored PIN and passcode before a new login attempt.
		setApplicationInfo();

		// Set last. This is safe because add-server callbacks are delivered through the handler on
		// this same thread, so none can run before this assignment.
		mState = STATE_DISCOVERY;

	}

	/**
	 * ServerDataの追加通知
	 *
	 * @param data
	 */
	private void addServerHandler(final Object data) {
		// Notifications that are null, of another type or for a different guid are ignored.
		if (data != null) {
			if (data instanceof CompanionUtilServerData) {
				final CompanionUtilServerData serverData = (CompanionUtilServerData) data;

				if (mServerData.getGuid().equals(serverData.getGuid())) {
					mServerData = serverData.clone();

					// A server in status 2 gets a longer login budget. The 60000 ms timer is
					// replaced by one of 180000 ms counted from now.
					if (mServerData.getStatus() == 2) {
						// スタンバイ中はログインタイムアウトを延長する
						mHandler.removeMessages(MSG_LOGIN_TIMER);
						mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_LOGIN_TIMER), WAKEUP_LOGIN_TIMEOUT);
					}

					// Only acts in STATE_DISCOVERY, so repeated add notifications after login has
					// started change mServerData but trigger nothing else.
					discoveryHandler(MSG_ADD_SERVER);

				}
			}
		}

	}

	/**
	 * ServerDataの状態変化通知
	 *
	 * @param data
	 */
	private void changeServerHandler(final Object data) {
		// Matches by guid like addServerHandler, but only refreshes the stored data and the status
		// label.
		if (data != null) {
			if (data instanceof CompanionUtilServerData) {
				final CompanionUtilServerData serverData = (CompanionUtilServerData) data;

				if (mServerData.getGuid().equals(serverData.getGuid())) {

					mServerData = serverData.clone();

					// A change to status 2 cancels the login timer and posts the wake-up timeout
					// at once. In STATE_DISCOVERY this shows the failure dialog with 2050. In
					// STATE_LOGIN it force-closes and reports login result 2050.
					if (mServerData.getStatus() == 2) {
						mHandler.removeMessages(MSG_LOGIN_TIMER);
						mHandler.sendMessage(mHandler.obtainMessage(MSG_LOGIN_WAKEUP_TIMER));

					}

					setStatus();

				}
			}
		}

	}

	/**
	 * 探索状態遷移
	 *
	 * @param what
	 */
	private void discoveryHandler(final int what) {

		// Messages that arrive after discovery has moved on to login or an error are ignored.
		if (mState != STATE_DISCOVERY) {
			return;
		}

		switch (what) {

		// These messages fall through to the break and change nothing during discovery.
		case MSG_CHANGE_SERVER:

		case MSG_DISPLAY_TIMER:

		case MSG_GAME_BOOT_TIMER:
			break;

		case MSG_ADD_SERVER:
			// The server was found in time. Only the discovery timer is cancelled; the login timer
			// keeps running through login().
			mHandler.removeMessages(MSG_DISCOVERY_TIMER);

			// ログイン処理状態移行
			login();

			break;

		case MSG_DISCOVERY_TIMER:
		case MSG_LOGIN_TIMER:
		case MSG_LOGIN_WAKEUP_TIMER:

			// Moving to STATE_DISCOVERY_ERROR keeps further timeouts from showing a second dialog.
			// When the dialog closes, finishResult skips the force close, because the state is
			// neither discovery nor login.
			mState = STATE_DISCOVERY_ERROR;

			mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_STOP_DISCOVERY, null);

			mHandler.removeMessages(MSG_DISCOVERY_TIMER);
			mHandler.removeMessages(MSG_LOGIN_TIMER);
			mHandler.removeMessages(MSG_LOGIN_WAKEUP_TIMER);

			showLoginFailDialog(2050);

			break;
		// Any other message code ends discovery the same way, but with 2051.
		default:
			mState = STATE_DISCOVERY_ERROR;

			mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_STOP_DISCOVERY, null);

			// 装置探索処理、ログイン処理を終了させる
			mHandler.removeMessages(MSG_DISCOVERY_TIMER);
			mHandler.removeMessages(MSG_LOGIN_TIMER);
			mHandler.removeMessages(MSG_LOGIN_WAKEUP_TIMER);

			showLoginFailDialog(2051);
			break;
		}

	}

	/**
	 * ログイン処理
	 */
	private void login() {
		// ログイン失敗ダイアログ表示Close
		dismissLoginFailDialog();

		// set connected title
		final TextView textView = (TextView) findViewById(R_id("com_ralverio_companionutil_id_connecting_name_text"));
		mConnectingNameText = mServerData.getName();
		textView.setText(mConnectingNameText);

		setStatus();

		// set connecting
		mConnectingProgressTextId = R_string("com_ralverio_companionutil_msg_comp_connecting");

		final TextView textView2 = (TextView) findViewById(R_id("com_ralverio_companionutil_id_connecting_progress_text"));
		textView2.setText(getResources().getString(mConnectingProgressTextId));

		setApplicationInfo();

		// Passes the current server data to the service under KEY_SERVER_DATA.
		final Map<String, Object> serviceExtra = new ConcurrentHashMap<String, Object>();
		serviceExtra.put(KEY_SERVER_DATA, mServerData);
		// Login要求
		mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_LOGIN, serviceExtra);

		// The login timer armed in discovery is still pending and now guards the login reply.
		mState = STATE_LOGIN;

	}

	/**
	 * ログイン結果
	 *
	 * @param data
	 */
	private void loginHandler(final Object data) {

		// Drops login results that arrive outside STATE_LOGIN, for example while the PIN or
		// passcode screen is open.
		if (mState != STATE_LOGIN) {
			return;
		}
		// Both service replies and the timeout path in handleMessage supply a
		// CompanionUtilPacketLoginResult.
		final CompanionUtilPacketLoginResult loginData = (CompanionUtilPacketLoginResult) data;
		final int result = loginData.getResult();

		// ログインタイムアウトを終了させる
		mHandler.removeMessages(MSG_LOGIN_TIMER);
		mHandler.removeMessages(MSG_LOGIN_WAKEUP_TIMER);

		switch (result) {

		// ログイン正常終了ならアプリ起動に遷移
		case 0:

			// Refreshes the standby-support flag from the service before the boot request.
			updateSupportStandbyMode();

			startGame();

			break;

		// PINコード入力
		case 20:
			final Intent pinCodeIntent = new Intent(this, CompanionUtilPinCodeActivity.class);
			pinCodeIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivityForResult(pinCodeIntent, COMMAND_PINCODE);

			// STATE_LOGIN_PIN_PASS blocks further login results until onActivityResult returns the
			// state to STATE_LOGIN.
			mState = STATE_LOGIN_PIN_PASS;

			break;

		// パスコード入力
		case 22:
			final Intent passCodeIntent = new Intent(this, CompanionUtilPassCodeActivity.class);
			passCodeIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivityForResult(passCodeIntent, COMMAND_PASSCODE);

			mState = STATE_LOGIN_PIN_PASS;

			break;

		default:

			// Any other code shows the failure dialog. The state stays STATE_LOGIN, so closing the
			// dialog force-closes the session through finishResult.
			showLoginFailDialog(result);

			break;
		}

	}

	/**
	 * アプリ起動処理
	 */
	private void startGame() {
		// Entered from onServiceConnected in start-game mode, after a successful login or PIN or
		// passcode screen, and again from the confirm dialog's start button.
		final TextView textView = (TextView) findViewById(R_id("com_ralverio_companionutil_id_connecting_name_text"));
		mConnectingNameText = mServerData.getName();
		textView.setText(mConnectingNameText);

		final TextView statusView = (TextView) findViewById(R_id("com_ralverio_companionutil_id_connecting_status_text"));
		mConnectingStatusTextId = R_string("com_ralverio_companionutil_msg_comp_connected");
		statusView.setText(getResources().getString(mConnectingStatusTextId));

		// set connecting
		mConnectingProgressTextId = R_string("com_ralverio_companionutil_msg_comp_app_starting");

		final TextView textView2 = (TextView) findViewById(R_id("com_ralverio_companionutil_id_connecting_progress_text"));
		textView2.setText(getResources().getString(mConnectingProgressTextId));

		// 装置探索処理、ログイン処理を終了させる
		mHandler.removeMessages(MSG_LOGIN_TIMER);

		// DISPLAY_TIMER sets a minimum of 2000 ms on screen before a successful finish. The boot
		// timeout is 600000 ms.
		mHandler.removeMessages(MSG_DISPLAY_TIMER);
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_DISPLAY_TIMER), DISPLAY_TIME);

		mHandler.removeMessages(MSG_GAME_BOOT_TIMER);
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_GAME_BOOT_TIMER), GAME_BOOT_TIMEOUT);

		try {
			// mObstructionDialogId is 0 on the first request. On a retry from the confirm dialog
			// it carries the id from the previous boot result.
			final CompanionUtilPacketBootRequest2 bootData = new CompanionUtilPacketBootRequest2(mObstructionDialogId,
					0, mTitleIdList);

			final String[] bootResultArray = mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_GAME_BOOT2, bootData);
			final CompanionUtilStringArray bootResultObj = new CompanionUtilStringArray(bootResultArray);

			CompanionUtilLogUtil.i(TAG, "serviceCommand(SERVICE_COMMAND_GAME_BOOT2["
					+ bootResultObj.getInt(0) + "]");
			// A first element of 3 fails the boot at once. Any other value waits for the
			// asynchronous boot result in STATE_START_GAME.
			if (bootResultObj.getInt(0) == 3) {
				CompanionUtilLogUtil.w(TAG, "ERROR_SESSION_FAILED");
				showGameBootFailDialog(-2131228415);
			} else {
				mState = STATE_START_GAME;
			}
		} catch (Exception ex) {
			CompanionUtilLogUtil.e(TAG, "Exception:" + ex.getClass());
			CompanionUtilLogUtil.w(TAG, "ERROR_SESSION_FAILED");
			showGameBootFailDialog(-2131228415);
		}
	}

	/**
	 * アプリ起動キャンセル
	 */
	private void cancelGameBoot() {
		// A cancel is sent only when a boot result has supplied a nonzero dialog id.
		if (mObstructionDialogId != 0) {
			final CompanionUtilPacketBootDialogCancel2 cancelData = new CompanionUtilPacketBootDialogCancel2(
					mObstructionDialogId);
			mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_BOOT_DIALOG_CANCEL2, cancelData);
		}
	}

	/**
	 * アプリ起動結果
	 *
	 * @param data
	 */
	private void startGameHandler(final Object data) {
		// Results are ignored unless a boot request is pending, so a late reply after a failure or
		// finish does nothing.
		if (mState != STATE_START_GAME) {
			return;
		}
		int result = 0;

		// A CompanionUtilPacketBootResult2 carries obstruction and boot-title details. Any other
		// object is read as a plain CompanionUtilPacketBootResult, and those details are cleared.
		if (data instanceof CompanionUtilPacketBootResult2) {
			CompanionUtilLogUtil.d(TAG, "recv CompanionUtilPacketBootResult2");
			final CompanionUtilPacketBootResult2 bootData = (CompanionUtilPacketBootResult2) data;
			result = bootData.getResult();
			mObstructionTitleName = bootData.getObstructionTitleName();
			mObstructionTitleName2 = bootData.getObstructionTitleName2();
			mObstructionType = bootData.getObstructionType();
			mObstructionDialogId = bootData.getObstructionDialogId();
			mBootTitleId = bootData.getBootTitleId();
			mBootTitleName = bootData.getBootTitleName();

		} else {
			CompanionUtilLogUtil.d(TAG, "recv CompanionUtilPacketBootResult");
			final CompanionUtilPacketBootResult bootData = (CompanionUtilPacketBootResult) data;
			result = bootData.getResult();

			mObstructionTitleName = null;
			mObstructionTitleName2 = null;
			mObstructionType = 0;
			mObstructionDialogId = 0;
			mBootTitleId = null;
			mBootTitleName = null;
		}

		switch (result) {

		// アプリ起動正常終了
		case 0:
		case 10:

			// Success finishes at once only if the 2000 ms display timer has already fired. A
			// result at 500 ms waits 1500 ms more for MSG_DISPLAY_TIMER; a result at 2500 ms
			// finishes now.
			mState = STATE_START_GAME_DONE;

			// 画面表示期間が終わっていれば完了とする
			if (!mHandler.hasMessages(MSG_DISPLAY_TIMER)) {
				finishResult(RESULT_OK);
			}
			break;
		// 実行中アプリの終了確認
		case 31:
			// The state stays STATE_START_GAME, so the confirm dialog's start button can call
			// startGame again with the stored dialog id.
			showGameBootConfirmDialog();
			break;

		default:

			// The state stays STATE_START_GAME. With result code 3, finishResult then skips the
			// force close.
			showGameBootFailDialog(result);

			break;
		}

	}

	/**
	 * 通信失敗Dialog
	 *
	 * @param result
	 */
	private void showLoginFailDialog(final int result) {

		// Only the first error is shown. While a dialog exists, later errors neither replace it
		// nor change mErrorDetail.
		final String message = CompanionUtilLogUtilErrorString.getStringForLogin(this, result);

		if (mLoginFailDialog == null) {
			mErrorDetail = CompanionUtilResult.convertErrorCode(result);

			// OK and cancel both end with result code 3 and the converted error code kept in
			// mErrorDetail.
			final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CompanionUtil_Theme_DialogAlert);
			builder.setMessage(message);
			builder.setPositiveButton(getResources().getString(R_string("com_ralverio_companionutil_msg_ok")),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					dismissLoginFailDialog();
					finishResult(3, mErrorDetail);
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					dismissLoginFailDialog();
					finishResult(3, mErrorDetail);
				}
			});

			// A finishing activity gets no dialog, and the field stays null.
			if (!this.isFinishing()) {
				mLoginFailDialog = builder.show();
			}
		}
	}

	/**
	 * 通信失敗Dialog Close
	 */
	private void dismissLoginFailDialog() {
		if (mLoginFailDialog != null) {
			mLoginFailDialog.dismiss();
			mLoginFailDialog = null;
		}
	}

	/**
	 * アプリ起動失敗Dialog表示
	 *
	 * @param result
	 */
	private void showGameBootFailDialog(final int result) {

		// Same single-dialog rule as the login failure dialog. It also stops the boot, login and
		// display timers, so none fires while the dialog is open.
		final String message = CompanionUtilLogUtilErrorString.getStringForGameBoot(this, result);

		if (mGameBootFailDialog == null) {
			mErrorDetail = CompanionUtilResult.convertErrorCode(result);

			// 装置探索処理、ログイン処理、アプリ起動処理を終了させる
			mHandler.removeMessages(MSG_GAME_BOOT_TIMER);
			mHandler.removeMessages(MSG_LOGIN_TIMER);
			mHandler.removeMessages(MSG_DISPLAY_TIMER);

			final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CompanionUtil_Theme_DialogAlert);
			builder.setMessage(message);
			builder.setPositiveButton(getResources().getString(R_string("com_ralverio_companionutil_msg_ok")),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					dismissGameBootFailDialog();
					finishResult(3, mErrorDetail);
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					dismissGameBootFailDialog();
					finishResult(3, mErrorDetail);
				}
			});

			if (!this.isFinishing()) {
				mGameBootFailDialog = builder.show();
			}
		}
	}

	/**
	 * アプリ起動失敗Dialog Close
	 */
	private void dismissGameBootFailDialog() {
		if (mGameBootFailDialog != null) {
			mGameBootFailDialog.dismiss();
			mGameBootFailDialog = null;
		}
	}

	/**
	 * アプリ起動確認Dialog表示
	 */
	private void showGameBootConfirmDialog() {

		// Only one confirm dialog at a time. Its text comes from mObstructionType, and a two-name
		// layout is used when both obstruction names are set.
		if (mGameBootConfirmDialog == null) {

			// ダイアログメッセージ
			String dialogMessage = "";

			// 装置探索処理、ログイン処理、アプリ起動処理を終了させる
			mHandler.removeMessages(MSG_GAME_BOOT_TIMER);
			mHandler.removeMessages(MSG_LOGIN_TIMER);
			mHandler.removeMessages(MSG_DISPLAY_TIMER);

			// サスペンド中アプリの場合
			if(mObstructionType == 3){
				dialogMessage = getString(R_string("com_ralverio_companionutil_msg_suspend_application_conf"));
			// Reopen状態だった場合
			} else if(mObstructionType == 2){
				dialogMessage = getString(R_string("com_ralverio_companionutil_msg_app_close_and_start_again"));
			// それ以外
			} else{
				if ((mObstructionTitleName != null) && (mObstructionTitleName2 != null)) {
					dialogMessage = getString(R_string("com_ralverio_companionutil_msg_close_following_application_plural_st"));

				} else {
					dialogMessage = getString(R_string("com_ralverio_companionutil_msg_close_following_application_st"));
				}
			}

			// BuilderにMessageは登録しない
			final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CompanionUtil_Theme_DialogAlert);
			// Custom Viewを利用するため、dialog_permissionからメンバを探す
			int layout_id = R.layout.companionutil_layout_alert_dialog_game_confirm;

			if ((mObstructionTitleName != null) && (mObstructionTitleName2 != null)) {
				layout_id = R.layout.companionutil_layout_alert_dialog_game2_confirm;
			}
			final LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = li.inflate(layout_id, null);

			TextView messageText = (TextView) v
					.findViewById(R_id("com_ralverio_companionutil_id_alert_confirm_message_text"));
			if (messageText != null) {
				messageText.setText(dialogMessage);
			}

			// 実行終了アプリ名
			TextView appNameText = (TextView) v
					.findViewById(R_id("com_ralverio_companionutil_id_alert_confirm_game_name_text"));
			if (appNameText != null) {
				appNameText.setText(mObstructionTitleName);
			}

			// 実行終了アプリ名2
			TextView appName2Text = (TextView) v
					.findViewById(R_id("com_ralverio_companionutil_id_alert_confirm_game_name2_text"));
			if (appName2Text != null) {
				appName2Text.setText(mObstructionTitleName2);
			}

			// 起動ボタン
			Button okButton = (Button) v.findViewById(R.id.dialog_permission_positive);
			if (okButton != null) {
				okButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {

						// Retrying resends the boot request, with the dialog id from the last
						// result.
						if (!CompanionUtilConnectingActivity.this.isFinishing()) {
							dismissGameBootConfirmDialog();
							startGame();
						}
					}
				});
			}

			// キャンセルボタン
			Button cancelButton = (Button) v.findViewById(R.id.dialog_permission_negative);
			if (cancelButton != null) {
				cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {

						if (!CompanionUtilConnectingActivity.this.isFinishing()) {
							dismissGameBootConfirmDialog();
							cancelGameBoot();
							finishResult(Activity.RESULT_CANCELED);
						}
					}
				});
			}

			// Back or an outside touch acts like the cancel button: it cancels the pending boot
			// dialog on the server and returns RESULT_CANCELED.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					dismissGameBootConfirmDialog();
					cancelGameBoot();
					finishResult(Activity.RESULT_CANCELED);
				}
			});

			builder.setView(v);

			mGameBootConfirmDialog = builder.show();
		}
	}

	/**
	 * アプリ起動確認Dialog Close
	 */
	private void dismissGameBootConfirmDialog() {
		if (mGameBootConfirmDialog != null) {
			mGameBootConfirmDialog.dismiss();
			mGameBootConfirmDialog = null;
		}
	}

	/**
	 * アプリ情報を設定し、PINコード・パスコードをクリアする.
	 */
	private void setApplicationInfo() {
		// Clears the stored PIN and passcode so that a new login does not reuse codes from an
		// earlier attempt.
		CompanionUtilManager.setApplicationInfo(getApplicationContext());
		final CompanionUtilStoreAccount storeAccount = CompanionUtilStoreAccount.getInstance();
		storeAccount.setPinCode("");
		storeAccount.setPassCode("");
	}

	/**
	 * アプリが対応するNP Titleid を返却する
	 *
	 * @return NP Titleid for mputil
	 */
	private String searchConnectableGameNpTitleId(final String titleIdPs4Ariaka) {
		// Returns the first list entry that starts with the first 9 characters of the given id.
		// For "abcdefghi-xyz" the prefix "abcdefghi" is used. A null list, a null id or one
		// shorter than 9 returns null.
		String ret = null;

		if (mTitleIdList != null) {

			if ((titleIdPs4Ariaka != null) && (titleIdPs4Ariaka.length() >= 9)) {

				for (int i = 0; i < mTitleIdList.size(); i++) {
					final String titleID = mTitleIdList.get(i);

					if (titleID.startsWith(titleIdPs4Ariaka.substring(0, 9))) {
						ret = titleID;
						break;
					}
				}

			}
		}
		return ret;
	}

	/**
	 * サービスより現在のServerDataを取得し、Standby時のサポートを更新する
	 */
	private void updateSupportStandbyMode(){
		// Copies only the standby-support flag from the service's current server data; the rest of
		// mServerData is kept.
		if(mSessionServiceIf != null && mServerData != null){
			final CompanionUtilServerData serverData = mSessionServiceIf.getServerData();
			if(serverData != null){
				mServerData.setSupportStandbyMode(serverData.getSupportStandbyMode());
			}
		}
	}

	/**
	 * activity終了時の結果通知処理.
	 *
	 * @param resultCode
	 */
	private void finishResult(final int resultCode) {
		// Error detail 0 is used for normal finishes such as success and cancel.
		finishResult(resultCode, 0);
	}

	/**
	 * activity終了時の結果通知処理.
	 *
	 * @param resultCode
	 * @param errorDetail
	 */
	private void finishResult(final int resultCode, final int errorDetail) {
		// Runs once. Later calls, from timers, dialogs or callbacks, are ignored.
		if (mState != STATE_START_TERMINATE) {
			// The session is force-closed while discovery or login is still running, or for result
			// code 101 in any state. A cancel in STATE_START_GAME leaves it open.
			if ((mSessionServiceIf != null) && ((mState == STATE_DISCOVERY) || (mState == STATE_LOGIN)
					|| (resultCode == 101))) {
				mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
			}
			mState = STATE_START_TERMINATE;

			CompanionUtilLogUtil.i(TAG, "finishResult");

			final Intent intent = new Intent();
			final Bundle bundle = new Bundle();
			bundle.putInt(KEY_ERROR_DETAIL, errorDetail);
			// Only success adds the server data, the boot title name and the title ID matched by
			// searchConnectableGameNpTitleId.
			if (resultCode == Activity.RESULT_OK) {
				bundle.putSerializable(KEY_SERVER_DATA, mServerData);
				bundle.putString(KEY_RUNNING_APP_NAME, mBootTitleName);
				bundle.putString(KEY_CONNECTABLE_NP_TITLE_ID, searchConnectableGameNpTitleId(mBootTitleId));
			}
			intent.putExtras(bundle);

			setResult(resultCode, intent);
			// The state is already STATE_START_TERMINATE, so finish() does not force-close a
			// second time.
			finish();
		}
	}

	@Override
	public void onResultReady(final int type, final Object data) {
		// Can be called off the main thread. Every result type except the account update is
		// reposted to the handler, so state changes happen on its thread.
		CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + type + "]");

		// Obtained before the switch; for unknown types it is never sent.
		final Message message = mHandler.obtainMessage();

		switch (type) {
		case CompanionUtilSessionService.CALLBACK_RESULT_LOGIN:
			message.what = MSG_RESULT_LOGIN;
			message.obj = data;
			mHandler.sendMessage(message);
			break;

		case CompanionUtilSessionService.CALLBACK_RESULT_BOOT:
		case CompanionUtilSessionService.CALLBACK_RESULT_BOOT2:
			message.what = MSG_RESULT_BOOT;
			message.obj = data;
			mHandler.sendMessage(message);
			break;
		case CompanionUtilSessionService.CALLBACK_RESULT_ADD_SERVER:
			message.what = MSG_ADD_SERVER;
			message.obj = data;
			mHandler.sendMessage(message);
			break;

		case CompanionUtilSessionService.CALLBACK_RESULT_CHANGE_SERVER:
			message.what = MSG_CHANGE_SERVER;
			message.obj = data;
			mHandler.sendMessage(message);
			break;

	    case CompanionUtilSessionService.CALLBACK_RESULT_SIGNIN_ACCOUNT_UPDATED:
			// An account change ends the flow directly, without passing through the handler.
			finishResult(Activity.RESULT_CANCELED);
			break;

		default:
			// nothing
			break;
		}

	}

	/**
	 * ThreadのHandler.
	 *
	 */
	private static class MyHandler extends Handler {

		/**
		 * Weak, so queued delayed messages do not keep a destroyed activity alive.
		 */
		private final WeakReference<CompanionUtilConnectingActivity> mActivity;

		public MyHandler(final CompanionUtilConnectingActivity activity) {
			mActivity = new WeakReference<CompanionUtilConnectingActivity>(activity);
		}

		@Override
		public void handleMessage(final Message msg) {
			CompanionUtilLogUtil.i(TAG, "what[" + msg.what + "]");

			// Messages are dropped once the activity is gone, finishing, or already terminated.
			final CompanionUtilConnectingActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			if (activity.isFinishing()) {
				return;
			}
			if (activity.mState == STATE_START_TERMINATE) {
				return;
			}

			switch (msg.what) {
			case MSG_DISPLAY_TIMER:
				// Only acts if the boot result arrived first. Otherwise the timer just expires,
				// and startGameHandler later sees no pending timer and finishes at once.
				if (activity.mState == STATE_START_GAME_DONE) {
					activity.finishResult(RESULT_OK);
				}
				break;

			case MSG_DISCOVERY_TIMER:

				activity.discoveryHandler(msg.what);
				break;

			case MSG_CHANGE_SERVER:

				activity.changeServerHandler(msg.obj);
				break;

			case MSG_LOGIN_WAKEUP_TIMER:
			case MSG_LOGIN_TIMER:
				// During discovery, both login timeouts end discovery. During login they
				// force-close the session, drop any queued login reply and report a synthetic
				// failure: 2050 for the wake-up timer, 2051 for the login timer. In other states
				// they do nothing.
				if (activity.mState == STATE_DISCOVERY) {
					activity.discoveryHandler(msg.what);
				} else if (activity.mState == STATE_LOGIN) {
					activity.mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);

					activity.mHandler.removeMessages(MSG_RESULT_LOGIN);

					// タイムアウトをログイン失敗として処理する
					msg.obj = new CompanionUtilPacketLoginResult(
							(msg.what == MSG_LOGIN_WAKEUP_TIMER) ? 2050 : 2051, 0);
					activity.loginHandler(msg.obj);

				}
				break;
			case MSG_ADD_SERVER:

				activity.addServerHandler(msg.obj);
				break;

			case MSG_RESULT_LOGIN:
				activity.loginHandler(msg.obj);
				break;

			case MSG_GAME_BOOT_TIMER:
				// A boot timeout resets the boot on the service, drops queued boot replies and
				// reports result 2050, which shows the boot failure dialog.
				if (activity.mState == STATE_START_GAME) {
					activity.mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_GAME_BOOT_RESET, null);

					activity.mHandler.removeMessages(MSG_RESULT_BOOT);

					msg.obj = new CompanionUtilPacketBootResult2(2050);

					activity.startGameHandler(msg.obj);
				}
				break;
			case MSG_RESULT_BOOT:
				activity.startGameHandler(msg.obj);
				break;
			default:
				//何もしない
			}
		}
	}
}
