/*
 * Acts as the client-side entry point of a session library: a host Activity binds it to a local
 * session service, and most public calls first require that binding (mSessionServiceIf non-null)
 * and often the stored initial info, then either send a command to the service or launch a helper
 * Activity for result. Results come back in two ways. Activity-based calls return through the
 * host's onActivityResult with a request code of mOffset plus the command code, which getResult
 * decodes by subtracting mOffset, while callback overloads report through deliver instead.
 * Asynchronous service events reach the host through mCallback, which turns them into Handler
 * messages with NOTIFY_* codes. The expected order is bindService, then setInitialInfo, then
 * session, sign-in, authorization or discovery calls, and unbindService last.
 */
package com.ralverio.companionutil;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.Nullable;

import com.ralverio.companionutil.web.CompanionUtilBaseUrl;
import com.ralverio.companionutil.web.CompanionUtilBaseUrlClient;
import com.ralverio.companionutil.web.CompanionUtilNpAccountManager;
import com.ralverio.companionutil.web.CompanionUtilOAuthClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Companion Util マネージャー
 */
public class CompanionUtilManager {
    /**
     * Log tag passed to every CompanionUtilLogUtil call in this class.
     */
    private static final String TAG = "CompanionUtilManager";

    /**
     * Intent extra keys shared with the helper Activities: the request and result codes go out on
     * each launch intent, and the data keys below are read back in getResult.
     */
    static final String KEY_REQUEST_CODE = "request_code";
    static final String KEY_RESULT_CODE = "result_code";
    static final String KEY_SIGNIN_DATA = "SigninData";
    static final String KEY_AUTHORIZATION_CODE_DATA = "AuthorizationCodeData";
    static final String KEY_SERVER_DATA = "ServerData";
    /**
     * Carries the value of CompanionUtilBaseActivity.hasStatusBarColor for the host window, so the
     * launched Activity receives it with each request.
     */
    static final String KEY_HAS_STATUS_BAR_COLOR = "hasStatusBarColor";

    /**
     * コマンド：アプリを起動しリモート接続を行う。
     */
    public static final int REQUEST_CONNECT_AND_START_GAME = 0x100;
    /**
     * コマンド：リモートOSKを開く
     */
    public static final int REQUEST_OPEN_REMOTE_OSK = 0x101;
    /**
     * コマンド：リモート接続を切断する。
     */
    public static final int REQUEST_DISCONNECT = 0x102;
    /**
     * コマンド：サービスとのバインドを行う。
     */
    public static final int REQUEST_BIND_SERVICE = 0x103;
    /**
     * コマンド：サービスとのバインドを解除する。
     */
    public static final int REQUEST_UNBIND_SERVICE = 0x104;

    /**
     * コマンド：サインイン画面を開く
     */
    public static final int REQUEST_SIGNIN = 0x105;
    /**
     * コマンド：アカウント切り替えのサインイン画面を開く
     */
    public static final int REQUEST_SIGNIN_AS_ANOTHER_USER = 0x106;
    /**
     * コマンド：リモートOSKに送信用のサインイン画面を開く
     */
    public static final int REQUEST_SIGNIN_TRANSPARENT = 0x107;
    /**
     * コマンド：オリジナルフォームでサインインする為のサインイン画面を開く
     */
    public static final int REQUEST_SIGNIN_TRANSPARENT_WITHOUT_FORM = 0x108;

    /**
     * コマンド：認証画面を開く
     */
    public static final int REQUEST_AUTHORIZE = 0x109;
    /**
     * コマンド：認証アカウント切り替えの認証画面を開く
     */
    public static final int REQUEST_AUTHORIZE_AS_ANOTHER_USER = 0x10a;
    /**
     * コマンド：リモートOSKに送信用の認証画面を開く
     */
    public static final int REQUEST_AUTHORIZE_TRANSPARENT = 0x10b;


    /**
     * シグインの種類：通常
     * サインインインジケーターを表示する
     */
    public static final int TYPE_SIGNIN_TRANSPARENT_INDICATOR = 0;

    /**
     * サインインの種類：サインインインジケーターを表示しない
     */
    public static final int TYPE_SIGNIN_TRANSPARENT_WITHOUT_INDICATOR = 1;

    /**
     * シグインの種類：通常
     * サインインインジケーターを表示する
     */
    public static final int TYPE_SIGNIN_TRANSPARENT_WITHOUT_FORM_INDICATOR = 0;

    /**
     * サインインの種類：サインインインジケーターを表示しない
     */
    public static final int TYPE_SIGNIN_TRANSPARENT_WITHOUT_FORM_WITHOUT_INDICATOR = 1;

    /**
     * Internal sign-in indicator types; TYPE_SIGNIN_INDICATOR_INVALID is passed as the type by
     * signin, signinAsAnotherUser, authorize and authorizeAsAnotherUser, which take no type from
     * the caller.
     */
    static final int TYPE_SIGNIN_INDICATOR = 0;
    static final int TYPE_SIGNIN_WITHOUT_INDICATOR = 1;
    static final int TYPE_SIGNIN_INDICATOR_INVALID = 65535;

    /**
     * 認証の種類：通常
     * 認証インジケーターを表示する
     */
    public static final int TYPE_AUTHORIZE_TRANSPARENT_INDICATOR = 0;

    /**
     * 認証の種類：認証インジケーターを表示しない
     */
    public static final int TYPE_AUTHORIZE_TRANSPARENT_WITHOUT_INDICATOR = 1;

    /**
     * リクエストの種類：リモートOSKを開く（自動的に閉じる）
     */
    public static final int REMOTE_OSK_MODE_AUTO_CLOSE = 1;
    /**
     * リクエストの種類：リモートOSKを開く（自動的に閉じない）
     */
    public static final int REMOTE_OSK_MODE_NONE = 0;

    /**
     * リザルトの種類：通知：ネットワークの切断
     */
    public static final int NOTIFY_NETWORK_DISCONNECT = 512;
    /**
     * リザルトの種類：通知：アプリリストの情報更新
     */
    public static final int NOTIFY_DISCOVERY = 513;
    /**
     * リザルトの種類：通知：サインインアカウントの更新
     */
    public static final int NOTIFY_SIGNIN_ACCOUNT_UPDATED = 514;
    /**
     * リザルトの種類：通知：リモートOSKの更新
     */
    public static final int NOTIFY_OSK_UPDATED = 515;

    /**
     * Reference to the bound session service, set in onServiceConnected and cleared by
     * unbindServiceInternal or onServiceDisconnected; most public methods throw
     * CompanionUtilException while it is null.
     */
    private ICompanionUtilSessionService mSessionServiceIf = null;
    /**
     * Activity passed to bindService, used as the Context for launched intents, service unbinding
     * and account configuration, and set back to null on unbind.
     */
    private Activity mHostActivity;
    /**
     * Optional Handler that receives NOTIFY_* messages from mCallback; while it is null those
     * events are dropped.
     */
    private Handler mHandler;
    /**
     * Listener parked by bindService(callback) when binding has to wait for the connection;
     * onServiceConnected delivers to it once and then clears it.
     */
    private ICompanionUtilManagerOnCallbackListener mBindCallback;

    /**
     * Added to each command code to form the request code given to startActivityForResult, and
     * subtracted again in getResult, so a host can keep these codes apart from its own; for
     * example, with offset 0x1000, connectAndStartGame uses 0x1100.
     */
    private int mOffset = 0;

    /**
     * モード：オフ
     */
    public static final int DISCONNECT_MODE_NONE = 0;
    /**
     * モード：リモートPSに対してオフのリクエストを発行
     */
    public static final int DISCONNECT_MODE_POWEROFF = 1;

    /**
     * 1リクエスト当たりの最大ゲームタイトルIDの数
     */
    public static final int MAX_NUMBER_GAME_TITLE_ID = 10;

    /**
     * ブロードキャストアドレス
     */
    public static String mBroadCastAddress;

    /**
     * コンストラクタ
     *
     * @param offset リクエストコードのオフセット値
     */
    public CompanionUtilManager(int offset) {
        mOffset = offset;
    }

    /**
     * Reports an emulator when Build.PRODUCT contains "google_sdk" or starts with "sdk"; the two
     * tests run independently and either one alone sets the result.
     */
    static boolean isEmulator() {
        boolean ret = false;

        // Google提供のエミュレータ判定
        if (android.os.Build.PRODUCT.contains("google_sdk")) {
            ret = true;
        }
        // 開発者提供のエミュレータ判定
        if (android.os.Build.PRODUCT.startsWith("sdk")) {
            ret = true;
        }

        return ret;
    }

    /**
     * True only when the active network is Wi-Fi and connected, except that on an emulator it
     * returns true regardless, so Wi-Fi checks pass there.
     */
    static boolean isWifiConnected(Context context) {
        boolean isConnected = false;
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, which leaves the
        // result false.
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null) {
            if (info.getType()== ConnectivityManager.TYPE_WIFI) {
                if (info.isConnected()) {
                    isConnected = true;
                }
            }
        }

        if (isEmulator()) {
            isConnected = true;
        }

        return isConnected;
    }

    /**
     * True when the active network of any type is connected; unlike isWifiConnected there is no
     * emulator override.
     */
    static boolean isNetworkConnected(Context context) {
        boolean isConnected = false;
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();

        if (info != null) {
            if (info.isConnected()) {
                isConnected = true;
            }
        }

        return isConnected;
    }

    /**
     * Returns false in exactly one case: no network that is connected or connecting, airplane mode
     * on, and the Wi-Fi setting off. With no network and airplane mode off it still returns true.
     */
    static boolean isNetworkSettingsAvailable(Context context) {

        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
        if (activeNetInfo != null &&
                activeNetInfo.isConnectedOrConnecting()) {
            return true;
        } else if(isAirplaneModeOn(context)){
            return isWifiSettingEnabled(context);
        }

        return true;
    }

    /**
     * Reads the WIFI_ON setting, defaulting to 0 when absent, from Settings.Global on API 17 and
     * later and from Settings.System before that; values 1 and 2 count as enabled.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static boolean isWifiSettingEnabled(Context context) {
        int wifiState = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            wifiState = Settings.Global.getInt(context.getContentResolver(), Settings.Global.WIFI_ON, 0);
        } else {
            wifiState = Settings.System.getInt(context.getContentResolver(), Settings.Global.WIFI_ON, 0);
        }
        return (wifiState == 1) || (wifiState == 2);
    }

    /**
     * Reads AIRPLANE_MODE_ON, defaulting to 0 when absent, from Settings.Global on API 17 and
     * later and from Settings.System otherwise; any non-zero value means on.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static boolean isAirplaneModeOn(Context context) {
        boolean isAirplaneModeOn = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            isAirplaneModeOn = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        } else {
            isAirplaneModeOn = Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        }
        return isAirplaneModeOn;
    }

    private Activity getHostActivity() {
        return mHostActivity;
    }

    private void setHostActivity(Activity activity) {
        mHostActivity = activity;
    }

    /**
     * Only logs a warning when the host is finishing and still starts the Activity, so the request
     * goes ahead either way.
     */
    private void startActivityForResult(Activity hostActivity, Intent intent, int requestCode) {
        if (hostActivity.isFinishing()) {
            CompanionUtilLogUtil.w(TAG, "startActivityForResult on isFinishing");
        }
        hostActivity.startActivityForResult(intent, requestCode);
    }

    /**
     * Resolves the app's display label: it starts from the application label, then looks for a
     * MAIN/LAUNCHER Activity in this package and uses that Activity's label instead when one is
     * found; with no launcher Activity the application label is kept.
     */
    private static String getApplicationName(Context context) {
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        packageManager = context.getPackageManager();
        applicationInfo = context.getApplicationInfo();
        String ret = null;

        String packageName = context.getPackageName();
        ret = applicationInfo.loadLabel(packageManager).toString();

        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mainIntent.setPackage(packageName);
        List<ResolveInfo> mainResolveInfo = context.getPackageManager().queryIntentActivities(mainIntent, 0);

        Iterator<ResolveInfo> it = mainResolveInfo.iterator();
        while (it.hasNext()) {
            ResolveInfo info = it.next();
            // Takes the label of the first resolved Activity whose package matches and stops
            // looking.
            if (info.activityInfo.packageName.equals(packageName)) {
                ret = info.activityInfo.loadLabel(packageManager).toString();
                break;
            }
        }

        return ret;
    }

    /**
     * Fills the process-wide CompanionUtilStoreApplicationInfo singleton with the app name, OS
     * release, a "manufacturer/model" string, the package name and the version name;
     * setInitialInfo calls it after storing initial info.
     */
    static void setApplicationInfo(Context context) {
        CompanionUtilStoreApplicationInfo application = CompanionUtilStoreApplicationInfo.getInstance();
        application.setInfo(3585);
        application.setName(getApplicationName(context));

        application.setOsVersion(android.os.Build.VERSION.RELEASE);
        application.setModelName(android.os.Build.MANUFACTURER + "/" + android.os.Build.MODEL);

        String packageName = context.getPackageName();
        application.setPackageName(packageName);

        String verName = null;
        // If the package lookup fails, the app version is simply not set while the other fields
        // stay as already stored.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            verName = packageInfo.versionName;
            application.setAppVersion(verName);
        } catch (NameNotFoundException e) {
        }
    }

    /**
     * Shared binding step: it initializes CompanionUtilAdjustRatio with the application context,
     * records the host and handler, and calls Context.bindService only when no service reference
     * is held yet. It returns true when already bound, otherwise the result of
     * Context.bindService, which reports that the bind was started, not that the connection is
     * ready.
     */
    private boolean bindServiceInternal(Activity hostActivity, @Nullable Handler handler) {
        boolean ret = true;
        CompanionUtilAdjustRatio.initialize(hostActivity.getApplicationContext());
        // Host and handler are replaced even when already bound, so a second call moves event
        // delivery to the new Handler.
        setHostActivity(hostActivity);
        mHandler = handler;

        if(mSessionServiceIf == null){
            Intent intent = new Intent(hostActivity, CompanionUtilSessionService.class);

            intent.putExtra("KEY_IS_SYSTEM_COMPANION", false);
            // BIND_AUTO_CREATE creates the service if needed; mServiceConnection receives the
            // binder later and asynchronously, not during this call.
            ret = hostActivity.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
        return ret;
    }

    /**
     * サービスのバインドを行います。
     * バインドはアプリケーション(activity)当たり1サービスしかバインドされません。
     *
     * @param hostActivity 本Companion Utilのライブラリクラスをインスタンス化するクラスインスタンスを指定する。
     * @param handler      本Companion Utilのライブラリがイベント通知を行うハンドラーを指定する。
     */
    public void bindService(Activity hostActivity, @Nullable Handler handler) {
        // Reports the bind outcome, RESULT_OK or ERROR_BIND_FAILED, in the extras of a
        // CompanionUtilDummyActivity launched for result; what comes back to the host's
        // onActivityResult is decoded by getResult's default branch. RESULT_OK here only means the
        // bind was requested, since onServiceConnected may not have run yet.
        CompanionUtilLogUtil.i(TAG, "bindService call");
        int resultCode = CompanionUtilResult.ERROR_BIND_FAILED;
        if (bindServiceInternal(hostActivity, handler)) {
            resultCode = CompanionUtilResult.RESULT_OK;
        }

        Intent intent = new Intent(hostActivity, CompanionUtilDummyActivity.class);
        intent.putExtra(KEY_REQUEST_CODE, REQUEST_BIND_SERVICE);
        intent.putExtra(KEY_RESULT_CODE, resultCode);
        intent.putExtra(KEY_HAS_STATUS_BAR_COLOR, CompanionUtilBaseActivity.hasStatusBarColor(hostActivity.getWindow()));

        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // The request code is mOffset + REQUEST_BIND_SERVICE so that getResult can map it back to
        // this command.
        startActivityForResult(hostActivity, intent, mOffset + REQUEST_BIND_SERVICE);
    }

    /**
     * サービスのバインドを行います。
     * バインドはアプリケーション(activity)当たり1サービスしかバインドされません。
     *
     * @param hostActivity 本Companion Utilのライブラリクラスをインスタンス化するクラスインスタンスを指定する。
     * @param handler      本Companion Utilのライブラリがイベント通知を行うハンドラーを指定する。
     * @param callback     非同期のコールバックIFリスナー
     */
    public void bindService(Activity hostActivity, @Nullable Handler handler,
                            @Nullable ICompanionUtilManagerOnCallbackListener callback) {
        // If binding was accepted but the connection has not arrived yet, the listener is parked
        // in mBindCallback and called from onServiceConnected; if already bound it gets RESULT_OK
        // at once, and if the bind failed it gets ERROR_BIND_FAILED at once.
        CompanionUtilLogUtil.i(TAG, "bindService(callback) call");
        int resultCode = CompanionUtilResult.ERROR_BIND_FAILED;
        if (bindServiceInternal(hostActivity, handler)) {
            if (mSessionServiceIf == null) {
                // 接続完了時に onServiceConnected から通知する
                mBindCallback = callback;
                // Returns without delivering; a second call made before the connection arrives
                // overwrites the parked listener.
                return;
            }
            resultCode = CompanionUtilResult.RESULT_OK;
        }
        deliver(callback, resultCode);
    }

    /**
     * Throws when not bound; otherwise it unbinds from the host stored at bind time, detaches
     * mCallback and clears the service, host and handler, so every call that needs binding throws
     * until bindService runs again.
     */
    private void unbindServiceInternal() {
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }

        // An explicit unbind does not trigger onServiceDisconnected, so the cleanup that follows
        // has to be done here.
        getHostActivity().unbindService(mServiceConnection);
        mSessionServiceIf.unregisterCallback(mCallback);
        mSessionServiceIf = null;
        setHostActivity(null);
        mHandler = null;
    }

    /**
     * 本Companion Utilのライブラリと接続しているサービスとのバインドを解除します。
     */
    public void unbindService() {
        CompanionUtilLogUtil.i(TAG, "unbindService call");

        // The host is read before unbindServiceInternal sets it to null, because it is still
        // needed to launch the reporting Activity.
        Activity hostActivity = getHostActivity();
        unbindServiceInternal();

        Intent intent = new Intent(hostActivity, CompanionUtilDummyActivity.class);
        intent.putExtra(KEY_REQUEST_CODE, REQUEST_UNBIND_SERVICE);
        // Unbinding has no outcome to report beyond the exception thrown when unbound, so the
        // fixed value -1 is sent.
        intent.putExtra(KEY_RESULT_CODE, -1);
        intent.putExtra(KEY_HAS_STATUS_BAR_COLOR, CompanionUtilBaseActivity.hasStatusBarColor(hostActivity.getWindow()));

        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        startActivityForResult(hostActivity, intent, mOffset + REQUEST_UNBIND_SERVICE);
    }

    /**
     * 本Companion Utilのライブラリと接続しているサービスとのバインドを解除します。
     */
    public void unbindService(@Nullable ICompanionUtilManagerOnCallbackListener callback) {
        // Same teardown as unbindService, but -1 goes straight to the listener instead of through
        // a launched Activity; a null listener just skips the report.
        CompanionUtilLogUtil.i(TAG, "unbindService(callback) call");

        unbindServiceInternal();
        deliver(callback, -1);
    }

    /**
     * 指定したゲームタイトルIDのゲームを起動します。
     *
     * @param titleIdList ゲームタイトルIDリスト
     */
    public void connectAndStartGame(ArrayList<String> titleIdList) {
        CompanionUtilLogUtil.i(TAG, "connectAndStartGame call");
        connectAndStartGameInternal(null, titleIdList);
    }

    /**
     * serverDataで指定したサーバーに接続し、指定したゲームタイトルIDのゲームを起動します。
     *
     * @param serverData  サーバー情報
     * @param titleIdList ゲームタイトルIDリスト
     */
    public void connectAndStartGame(@Nullable CompanionUtilServerData serverData, ArrayList<String> titleIdList) {
        CompanionUtilLogUtil.i(TAG, "connectAndStartGame call");
        connectAndStartGameInternal(serverData, titleIdList);
    }

    /**
     * Checks run in this order: serverData, when given, must pass isValid; titleIdList must hold 1
     * to MAX_NUMBER_GAME_TITLE_ID entries; the service must be bound; and initial data must be
     * set. Each failure throws before any command is sent, and a null titleIdList throws
     * NullPointerException from size().
     */
    private void connectAndStartGameInternal(@Nullable CompanionUtilServerData serverData, ArrayList<String> titleIdList) {
        if (serverData != null) {
            if (!serverData.isValid()) {
                throw new IllegalArgumentException("serverData is invalid");
            }
        }
        // For example, a list of 10 IDs passes, while 0 or 11 IDs throw IllegalArgumentException.
        if (titleIdList.size() == 0 || titleIdList.size() > MAX_NUMBER_GAME_TITLE_ID) {
            throw new IllegalArgumentException("titleIdList is bad size");
        }
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }

        CompanionUtilStoreInitialInfo storeInitialInfo = CompanionUtilStoreInitialInfo.getInstance();
        // Initial data must already have been stored by setInitialInfo; error code 2 marks this
        // not-set case everywhere in this class.
        if (!storeInitialInfo.hasInitialData()) {
            throw new CompanionUtilInitialInfoException("not set initial data", 2);
        }

        // セッション開始
        mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_SET_TITLE_ID, titleIdList);

        Activity hostActivity = getHostActivity();
        Intent intent = new Intent(hostActivity, CompanionUtilDummyActivity.class);
        intent.putExtra(KEY_REQUEST_CODE, REQUEST_CONNECT_AND_START_GAME);
        intent.putExtra(KEY_RESULT_CODE, -1);
        intent.putExtra(KEY_HAS_STATUS_BAR_COLOR, CompanionUtilBaseActivity.hasStatusBarColor(hostActivity.getWindow()));
        // A new CompanionUtilServerData is built from the guid, name, IP address and port and put
        // under KEY_SERVER_DATA; with no serverData the extra is left out.
        if (serverData != null) {
            intent.putExtra(KEY_SERVER_DATA,
                    new CompanionUtilServerData(
                            serverData.getGuid(), serverData.getName(),
                            serverData.getIpAddress(), serverData.getPort()));
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        startActivityForResult(hostActivity, intent, mOffset + REQUEST_CONNECT_AND_START_GAME);
    }

    /**
     * Sends SERVICE_COMMAND_FORCE_CLOSE with no argument, and throws if unbound.
     */
    private void disconnectInternal() {
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }
        // セッション停止
        mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
    }

    /**
     * Wraps the listener and the value 2000L in CompanionUtilServiceCommandStandby and sends it as
     * SERVICE_COMMAND_STANDBY; the listener goes to the service and is not called from this class.
     */
    private void poweroffInternal(ICompanionUtilManagerOnCallbackListener listener){
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }
        CompanionUtilServiceCommandStandby arg = new CompanionUtilServiceCommandStandby(
                listener, 2000L);
        // スタンバイ要求
        mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_STANDBY, arg);
    }

    /**
     * 現在接続しているセッションを切断します。
     */
    public void disconnect() {
        // Reads the host before disconnecting and, after the force-close command, launches
        // CompanionUtilDummyActivity with REQUEST_DISCONNECT so the host sees completion through
        // onActivityResult.
        CompanionUtilLogUtil.i(TAG, "disconnect call");

        Activity hostActivity = getHostActivity();
        disconnectInternal();

        Intent intent = new Intent(hostActivity, CompanionUtilDummyActivity.class);
        intent.putExtra(KEY_REQUEST_CODE, REQUEST_DISCONNECT);
        intent.putExtra(KEY_RESULT_CODE, -1);
        intent.putExtra(KEY_HAS_STATUS_BAR_COLOR, CompanionUtilBaseActivity.hasStatusBarColor(hostActivity.getWindow()));

        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        startActivityForResult(hostActivity, intent, mOffset + REQUEST_DISCONNECT);
    }

    /**
     * 現在接続しているセッションを切断します。
     */
    public void disconnect(@Nullable ICompanionUtilManagerOnCallbackListener callback) {
        // Sends the force-close and reports -1 to the listener directly; no Activity is launched.
        CompanionUtilLogUtil.i(TAG, "disconnect(callback) call");
        disconnectInternal();
        deliver(callback, -1);
    }

    /**
     * 現在接続しているセッションを切断します。
     * DISCONNECT_MODE_POWEROFFを指定した場合はリモートPSのスタンバイ処理を行います。
     */
    public void disconnect(@Nullable ICompanionUtilManagerOnCallbackListener callback, int disconnectMode) {
        // Only DISCONNECT_MODE_POWEROFF takes the standby path, where the listener goes to the
        // service with the command instead of being delivered here; every other value, including
        // unknown ones, behaves like disconnect(callback).
        CompanionUtilLogUtil.i(TAG, "disconnect(callback,mode) call");
        if(disconnectMode == DISCONNECT_MODE_POWEROFF){
            poweroffInternal(callback);
        }else{
            disconnectInternal();
            deliver(callback, -1);
        }
    }

    /**
     * リモートOSKを開きます。
     */
    public void openRemoteOsk(){
        // Defaults to REMOTE_OSK_MODE_NONE.
        openRemoteOsk(REMOTE_OSK_MODE_NONE);
    }

    /**
     * リモートOSKを開きます。
     *
     * @param mode モード
     */
    public void openRemoteOsk(int mode) {
        // Launches CompanionUtilRemoteOskActivity rather than the dummy Activity, with the mode
        // under "mode", and does not check initial data; getResult reads its result back from the
        // "RemoteOskData" extra.
        CompanionUtilLogUtil.i(TAG, "openRemoteOsk call");
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }

        Activity hostActivity = getHostActivity();
        Intent intent = new Intent(hostActivity, CompanionUtilRemoteOskActivity.class);
        intent.putExtra(KEY_REQUEST_CODE, REQUEST_OPEN_REMOTE_OSK);
        intent.putExtra(KEY_RESULT_CODE, -1);
        intent.putExtra("mode", mode);
        startActivityForResult(hostActivity, intent, mOffset + REQUEST_OPEN_REMOTE_OSK);
    }

    /**
     * リモートOSKの表示状態を取得します。
     *
     * @return リモートOSKが開いているか否か
     */
    public boolean isOskOpened() {
        // Reads the OSK state from the CompanionUtilStoreOskStatus singleton rather than asking
        // the service; the binding check only gates the call.
        CompanionUtilLogUtil.i(TAG, "isOskOpened call");
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }
        return CompanionUtilStoreOskStatus.getInstance().isServerOskOpened();
    }

    /**
     * 本Companion Utilが内部で利用する初期情報の設定を行います。
     *
     * @param info 初期情報で設定したい内容を指定します。
     */
    public void setInitialInfo(CompanionUtilInitialInfo info) {
        // Allowed once per process-wide store, since a second call throws
        // CompanionUtilInitialInfoException with code 1. It stores info.clone() rather than info
        // itself, then configures the account manager with the stored server and fills the
        // application info.
        CompanionUtilLogUtil.i(TAG, "setInitialInfo call");
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }

        CompanionUtilStoreInitialInfo storeInitialInfo = CompanionUtilStoreInitialInfo.getInstance();
        if (storeInitialInfo.hasInitialData()) {
            throw new CompanionUtilInitialInfoException("already set initial Info", 1);
        }

        storeInitialInfo.setInitialInfo(info.clone());

        // Takes the server from the info just stored, so the store must be filled before this
        // call.
        CompanionUtilNpAccountManager.setConfigAttribute(mHostActivity, storeInitialInfo.getServer());

        setApplicationInfo(mHostActivity);
    }

    /**
     * サインイン画面を表示します。
     */
    public void signin() {
        // Passes the invalid indicator type because the plain sign-in screen takes no type from
        // the caller.
        CompanionUtilLogUtil.i(TAG, "signin call");
        signinInternal(REQUEST_SIGNIN, TYPE_SIGNIN_INDICATOR_INVALID);
    }

    /**
     * リモートOSKに送信用のサインイン画面を表示します。
     *
     * @param type サインインインジケーターの表示の有無を指定します。
     */
    public void signinTransparent(int type){
        CompanionUtilLogUtil.i(TAG, "signinTransparent call");
        signinInternal(REQUEST_SIGNIN_TRANSPARENT, type);
    }

    /**
     * オリジナルフォームでサインインする為のサインイン画面を表示します。
     *
     * @param type サインインインジケーターの表示の有無を指定します。
     */
    public void signinTransparentWithoutForm(int type){
        CompanionUtilLogUtil.i(TAG, "signinTransparentWithoutForm call");
        signinInternal(REQUEST_SIGNIN_TRANSPARENT_WITHOUT_FORM, type);
    }

    /**
     * アカウント切り替え用のサインイン画面を表示します。
     */
    public void signinAsAnotherUser() {
        CompanionUtilLogUtil.i(TAG, "signinAsAnotherUser call");
        signinInternal(REQUEST_SIGNIN_AS_ANOTHER_USER, TYPE_SIGNIN_INDICATOR_INVALID);
    }

    /**
     * Shared path for all four sign-in requests: it requires binding and initial data, then
     * launches CompanionUtilDummyActivity carrying the request code and the indicator type under
     * "type". The same request code plus mOffset is used for the result, so getResult picks the
     * sign-in branch for any of them.
     */
    private void signinInternal(int requestCode, int type) {
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }

        CompanionUtilStoreInitialInfo storeInitialInfo = CompanionUtilStoreInitialInfo.getInstance();
        if (!storeInitialInfo.hasInitialData()) {
            throw new CompanionUtilInitialInfoException("not set initial data", 2);
        }

        Activity hostActivity = getHostActivity();
        Intent intent = new Intent(hostActivity, CompanionUtilDummyActivity.class);
        intent.putExtra(KEY_REQUEST_CODE, requestCode);
        intent.putExtra(KEY_RESULT_CODE, -1);
        intent.putExtra("type", type);
        intent.putExtra(KEY_HAS_STATUS_BAR_COLOR, CompanionUtilBaseActivity.hasStatusBarColor(hostActivity.getWindow()));

        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        startActivityForResult(hostActivity, intent, requestCode + mOffset);
    }

    /**
     * 認証画面を表示します。
     *
     * @param scope 認可するスコープを指定します。(スコープの指定が不要の場合はnullを指定します)
     */
    public void authorize(@Nullable String scope) throws CompanionUtilCoordinationAppUnsupportedException {
        CompanionUtilLogUtil.i(TAG, "authorize call");
        authorizeInternal(REQUEST_AUTHORIZE, scope, TYPE_SIGNIN_INDICATOR_INVALID);
    }

    /**
     * リモートOSKに送信用の認証画面を表示します。
     *
     * @param scope 認可するスコープを指定します。(スコープの指定が不要の場合はnullを指定します)
     * @param type  認証インジケーターの表示の有無を指定します。
     */
    public void authorizeTransparent(@Nullable String scope, int type) throws CompanionUtilCoordinationAppUnsupportedException {
        CompanionUtilLogUtil.i(TAG, "authorizeTransparent call");
        authorizeInternal(REQUEST_AUTHORIZE_TRANSPARENT, scope, type);
    }

    /**
     * アカウント切り替え用の認証画面を表示します。
     *
     * @param scope 認可するスコープを指定します。(スコープの指定が不要の場合はnullを指定します)
     */
    public void authorizeAsAnotherUser(@Nullable String scope) throws CompanionUtilCoordinationAppUnsupportedException {
        CompanionUtilLogUtil.i(TAG, "authorizeAsAnotherUser call");
        authorizeInternal(REQUEST_AUTHORIZE_AS_ANOTHER_USER, scope, TYPE_SIGNIN_INDICATOR_INVALID);
    }

    /**
     * Differs from signinInternal in three ways: it checks hasAuthorizationData instead of
     * hasInitialData, it calls CompanionUtilOAuthClient.isSupportedCapabilityVersion with the host
     * and 2, and it adds the scope to the stored info before launching.
     */
    private void authorizeInternal(int requestCode, @Nullable String scope, int type) throws CompanionUtilCoordinationAppUnsupportedException {
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }

        CompanionUtilStoreInitialInfo storeInitialInfo = CompanionUtilStoreInitialInfo.getInstance();
        if (!storeInitialInfo.hasAuthorizationData()) {
            throw new CompanionUtilInitialInfoException("not set initial data", 2);
        }

        CompanionUtilOAuthClient.INSTANCE.isSupportedCapabilityVersion(mHostActivity, 2);

        // The scope is added before the Activity starts; a null scope is passed to
        // addAuthorizationScope as it is.
        storeInitialInfo.addAuthorizationScope(scope);

        Activity hostActivity = getHostActivity();
        Intent intent = new Intent(hostActivity, CompanionUtilDummyActivity.class);
        intent.putExtra(KEY_REQUEST_CODE, requestCode);
        intent.putExtra(KEY_RESULT_CODE, -1);
        intent.putExtra("type", type);
        intent.putExtra(KEY_HAS_STATUS_BAR_COLOR, CompanionUtilBaseActivity.hasStatusBarColor(hostActivity.getWindow()));

        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        startActivityForResult(hostActivity, intent, requestCode + mOffset);
    }

    /**
     * サインイン・アカウント切り替えを行ったか否かを取得します。
     *
     * @return サインイン・アカウント切り替えを行ったか否か
     */
    public boolean isSignin() {
        // Sign-in state here means only that the token store holds an access token; account data
        // is not checked.
        CompanionUtilLogUtil.i(TAG, "isSignin call");
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }

        if (CompanionUtilStoreToken.getInstance().hasAccessToken()) {
            return true;
        }

        return false;
    }

    /**
     * サインインしたアカウントのオンラインIDを取得します。
     *
     * @return サインインしたアカウントのオンラインID
     */
    public String getOnlineId() {
        // Throws CompanionUtilNotSigninException when there is no access token, and otherwise
        // returns the online ID held by the account store.
        CompanionUtilLogUtil.i(TAG, "getOnlineId call");
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }

        if (!CompanionUtilStoreToken.getInstance().hasAccessToken()) {
            throw new CompanionUtilNotSigninException("not exist access token");
        }

        return CompanionUtilStoreAccount.getInstance().getOnlineId();
    }

    /**
     * サインインしたアカウントのアカウントIDを取得します。
     *
     * @return サインインしたアカウントのアカウントID
     */
    public String getAccountId() {
        // Same guards as getOnlineId, returning the account ID from the account store.
        CompanionUtilLogUtil.i(TAG, "getAccountId call");
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }

        if (!CompanionUtilStoreToken.getInstance().hasAccessToken()) {
            throw new CompanionUtilNotSigninException("not exist access token");
        }

        return CompanionUtilStoreAccount.getInstance().getAccountId();
    }

    /**
     * アクセストークンを取得します。
     *
     * @return アクセストークン
     */
    public String getAccessToken() {
        // Returns the token from the same store instance that passed the hasAccessToken check.
        CompanionUtilLogUtil.i(TAG, "getAccessToken call");
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }

        CompanionUtilStoreToken token = CompanionUtilStoreToken.getInstance();
        if (!token.hasAccessToken()) {
            throw new CompanionUtilNotSigninException("not exist access token");
        }

        return token.getAccessToken();
    }

    /**
     * IDトークンを取得します。
     *
     * @return IDトークン
     */
    public String getIdToken() {
        // The guard checks for an access token, not an ID token, so once an access token exists
        // this returns whatever ID token the store holds.
        CompanionUtilLogUtil.i(TAG, "getIdToken call");
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }

        CompanionUtilStoreToken token = CompanionUtilStoreToken.getInstance();
        if (!token.hasAccessToken()) {
            throw new CompanionUtilNotSigninException("not exist access token");
        }

        return token.getIdToken();
    }

    /**
     * Joins two URL parts with one slash at the seam: "a/" + "/b" gives "a/b", "a" + "b" gives
     * "a/b", and "a/" + "b" or "a" + "/b" are concatenated as they are.
     */
    private String combineUrl(String baseUrl, String restUrl) {
        String url;
        if (baseUrl.endsWith("/")) {
            if (restUrl.startsWith("/")) {
                url = baseUrl + restUrl.substring(1);
            } else {
                url = baseUrl + restUrl;
            }
        } else {
            if (restUrl.startsWith("/")) {
                url = baseUrl + restUrl;
            } else {
                url = baseUrl + "/" + restUrl;
            }
        }
        return url;
    }

    /**
     * PSNを操作する為のWebAPIのREST PATHに対するGETのHttpURLConnectionオブジェクトを生成します。
     *
     * @param serviceName サービス名
     * @param restPath    REST PATH
     * @return HttpURLConnectionオブジェクト
     * @throws CompanionUtilWebApiException Web APIエラー
     * @throws IOException IO例外
     */
    public HttpURLConnection psnWebApiGetUrlConnection(String serviceName, String restPath)
            throws CompanionUtilWebApiException, IOException {
        // Builds the URL from a base URL per service name: a cached base from
        // CompanionUtilStoreBaseUrl is used when present, otherwise one is fetched with the access
        // token and the name from CompanionUtilNpConfig.getNpName and then cached. It returns null
        // when no base URL is fetched, so callers must check for null. The connection is only
        // opened, not connected, with a Bearer header carrying the current access token.
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }

        CompanionUtilStoreToken token = CompanionUtilStoreToken.getInstance();
        if (!token.hasAccessToken()) {
            throw new CompanionUtilNotSigninException("not exist access token");
        }

        CompanionUtilStoreBaseUrl storeBaseUrl = CompanionUtilStoreBaseUrl.getInstance();
        String url = storeBaseUrl.getCache(serviceName);
        URL netUrl = null;

        if (url != null) {
            netUrl = new URL(combineUrl(url, restPath));
        } else {
            CompanionUtilNpConfig npConfig = new CompanionUtilNpConfig();
            String npName = npConfig.getNpName(getHostActivity());
            CompanionUtilBaseUrlClient client = new CompanionUtilBaseUrlClient(npName);
            CompanionUtilBaseUrl baseUrl = client.getBaseUrl(token.getAccessToken(), serviceName);
            if(baseUrl == null) {
                return null;
            }
            // Only successful lookups are cached; a null result leaves the cache unset so the next
            // call tries the lookup again.
            storeBaseUrl.setCache(serviceName, baseUrl.url);
            netUrl = new URL(combineUrl(baseUrl.url, restPath));
        }

        HttpURLConnection urlConnection = (HttpURLConnection)netUrl.openConnection();
        if (urlConnection != null) {
            // 30 * 1000 ms gives 30 seconds each for connecting and for reading.
            urlConnection.setConnectTimeout(30 * 1000);
            urlConnection.setReadTimeout(30 * 1000);
            urlConnection.setRequestProperty("Authorization", "Bearer " + token.getAccessToken());
        }
        return urlConnection;
    }

    /**
     * 接続対象のアプリ一覧リストの取得を開始します。
     *
     * @param titleIdList アプリ一覧リストをTitleIDで絞り込む場合、そのTitleIDのリスト（null可）
     */
    public void startDiscovery(@Nullable ArrayList<String> titleIdList) {
        // Asks the service whether discovery is running and throws CompanionUtilDiscoveryException
        // with code 1 if so; otherwise it starts discovery with the optional title ID filter.
        // Results arrive later as NOTIFY_DISCOVERY messages on the Handler.
        CompanionUtilLogUtil.i(TAG, "startDiscovery call");
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }

        CompanionUtilStoreInitialInfo storeInitialInfo = CompanionUtilStoreInitialInfo.getInstance();
        if (!storeInitialInfo.hasInitialData()) {
            throw new CompanionUtilInitialInfoException("not set initial data", 2);
        }

        // 取得処理の実行状態を問い合わせる
        String[] result = mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_IS_ANONYMOUS_DISCOVERY, null);
        // Uses the first string the service returns, and the test is a substring match, so "true"
        // anywhere in it counts as running.
        if (result[0].contains("true")) {
            throw new CompanionUtilDiscoveryException("already running.", 1);
        }
        // 取得開始
        mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_START_ANONYMOUS_DISCOVERY, titleIdList);
    }

    /**
     * 接続対象のアプリ一覧リストの取得を停止します。
     */
    public void cancelDiscovery() {
        // Requires initial data like startDiscovery, but sends the cancel command without checking
        // whether discovery is running.
        CompanionUtilLogUtil.i(TAG, "cancelDiscovery call");
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }

        CompanionUtilStoreInitialInfo storeInitialInfo = CompanionUtilStoreInitialInfo.getInstance();
        if (!storeInitialInfo.hasInitialData()) {
            throw new CompanionUtilInitialInfoException("not set initial data", 2);
        }

        // 取得停止
        mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_CANCEL_ANONYMOUS_DISCOVERY, null);
    }

    /**
     * コーデイネーションアプリで DUID を使用するための、 DUID を取得します。
     *
     * @throws CompanionUtilInsufficientPermissionException パーミッションが不足している場合
     * @return DUIDの文字列
     */
    public String getDuid() throws CompanionUtilInsufficientPermissionException {
        // Delegates to CompanionUtilOAuthClient with the host Activity; binding is checked but
        // initial data is not.
        CompanionUtilLogUtil.i(TAG, "getDuid call");
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }
        return CompanionUtilOAuthClient.INSTANCE.getDuid(mHostActivity);
    }

    /**
     * カスタムパラメーターを設定します。
     *
     * @param params カスタムパラメーターの内容
     */
    public void setCustomParams(CompanionUtilAuthorizationCustomParams params) {
        // Stores params in the initial-info store without checking that initial info has been set,
        // so it can run before setInitialInfo.
        CompanionUtilLogUtil.i(TAG, "setCustomParams call");
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }

        CompanionUtilStoreInitialInfo storeInitialInfo = CompanionUtilStoreInitialInfo.getInstance();
        storeInitialInfo.setCustomParams(params);
    }

    /**
     * Receives the binder from Context.bindService: on connect it casts it to
     * SessionServiceBinder, stores the service, registers mCallback and releases any listener
     * parked by bindService(callback).
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            CompanionUtilLogUtil.i(TAG, "onServiceConnected");
            // The cast expects the binder from CompanionUtilSessionService in this process; a null
            // getService result leaves the manager unbound and a parked listener uncalled.
            mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder) binder).getService();
            if (mSessionServiceIf == null) {
                CompanionUtilLogUtil.e(TAG, "getService() is failed");
                return;
            }
            mSessionServiceIf.registerCallback(mCallback);

            if (mBindCallback != null) {
                // A parked listener receives -1, not RESULT_OK, when the connection completes
                // later.
                deliver(mBindCallback, -1);
                mBindCallback = null;
            }
        }

        // Runs when the service connection is lost; it clears the reference so guarded calls
        // throw, but keeps the host and handler.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            CompanionUtilLogUtil.i(TAG, "onServiceDisconnected");
            if (mSessionServiceIf != null) {
                mSessionServiceIf.unregisterCallback(mCallback);
                mSessionServiceIf = null;
            }
        }
    };

    /**
     * Translates service result IDs into Handler messages: socket close becomes
     * NOTIFY_NETWORK_DISCONNECT, anonymous discovery becomes NOTIFY_DISCOVERY, a sign-in account
     * update becomes NOTIFY_SIGNIN_ACCOUNT_UPDATED and an OSK status update becomes
     * NOTIFY_OSK_UPDATED. Other IDs are only logged, and with no Handler each event is dropped.
     */
    private final ICompanionUtilSessionServiceCallback mCallback = new ICompanionUtilSessionServiceCallback() {
        @Override
        public void onResultReady(int resultId, Object value) {
            CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + resultId + "]");
            switch (resultId) {
                case CompanionUtilSessionService.CALLBACK_RESULT_SOCKET_CLOSE:
                    if (mHandler != null) {
                        // obtainMessage takes a Message from the shared pool already targeted at
                        // mHandler, so sendMessage delivers it on that Handler's thread.
                        Message msg = mHandler.obtainMessage();
                        msg.what = NOTIFY_NETWORK_DISCONNECT;
                        msg.obj = null;
                        mHandler.sendMessage(msg);
                    }
                    break;
                case CompanionUtilSessionService.CALLBACK_RESULT_ANONYMOUS_DISCOVERY:
                    if (mHandler != null) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = NOTIFY_DISCOVERY;
                        // Only the discovery event passes the service's value through as obj; the
                        // other notifications carry null.
                        msg.obj = value;
                        mHandler.sendMessage(msg);
                    }
                    break;
                case CompanionUtilSessionService.CALLBACK_RESULT_SIGNIN_ACCOUNT_UPDATED:
                    if (mHandler != null) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = NOTIFY_SIGNIN_ACCOUNT_UPDATED;
                        msg.obj = null;
                        mHandler.sendMessage(msg);
                    }
                    break;
                case CompanionUtilSessionService.CALLBACK_RESULT_OSK_STATUS_UPDATED:
                    if (mHandler != null) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = NOTIFY_OSK_UPDATED;
                        msg.obj = null;
                        mHandler.sendMessage(msg);
                    }
                    break;
            }
        }
    };

    /**
     * 結果を取得する
     *
     * @param requestCode コマンドのリクエストコード
     * @param resultCode  結果コード
     * @param data        サービスからの結果データ
     * @return 結果データ
     */
    public Object getResult(int requestCode, int resultCode, Intent data) {
        // Maps the host's requestCode back to a command by subtracting mOffset, then returns a
        // typed object for that command. Each typed branch reads a Serializable extra and, when
        // data or the extra is missing, returns a placeholder with error 100, so these branches
        // never return null. For example, offset 0x1000 and requestCode 0x1105 give 0x105, the
        // sign-in branch.
        CompanionUtilLogUtil.i(TAG, "getResult requestCode[" + requestCode + "]");

        Object ret = null;
        int realRequestCode = requestCode - mOffset;
        switch (realRequestCode) {
            case REQUEST_CONNECT_AND_START_GAME:
                ret = null;
                if (data != null) {
                    ret = (CompanionUtilServerData)data.getExtras().getSerializable(KEY_SERVER_DATA);
                }
                // A missing server result becomes a placeholder with "unknown" for guid, name and
                // IP address and 100 as the port argument.
                if (ret == null) {
                    ret = new CompanionUtilServerData("unknown", "unknown",
                            "unknown", 100);
                }
                break;
            case REQUEST_OPEN_REMOTE_OSK:
                ret = null;
                if (data != null) {
                    ret = (CompanionUtilRemoteOskData)data.getExtras().getSerializable("RemoteOskData");
                }
                if (ret == null) {
                    ret = new CompanionUtilRemoteOskData();
                    ((CompanionUtilRemoteOskData) ret).setError(100);
                }
                break;
            case REQUEST_SIGNIN:
            case REQUEST_SIGNIN_AS_ANOTHER_USER:
            case REQUEST_SIGNIN_TRANSPARENT:
            case REQUEST_SIGNIN_TRANSPARENT_WITHOUT_FORM:
                ret = null;
                if (data != null) {
                    ret = (CompanionUtilSigninData)data.getExtras().getSerializable(KEY_SIGNIN_DATA);
                }
                if (ret == null) {
                    ret = new CompanionUtilSigninData();
                    ((CompanionUtilSigninData) ret).setError(100);
                }
                break;
            case REQUEST_AUTHORIZE:
            case REQUEST_AUTHORIZE_AS_ANOTHER_USER:
            case REQUEST_AUTHORIZE_TRANSPARENT:
                ret = null;
                if (data != null) {
                    ret = (CompanionUtilAuthorizationCodeData)data.getExtras().getSerializable(KEY_AUTHORIZATION_CODE_DATA);
                }
                if (ret == null) {
                    ret = new CompanionUtilAuthorizationCodeData();
                    ((CompanionUtilAuthorizationCodeData) ret).setError(100);
                }
                break;
            default:
                // Bind, unbind, disconnect and any unknown code return the Integer resultCode
                // capped at 100: 250 becomes 100, while -1 or 0 pass through unchanged.
                ret = resultCode;
                if (resultCode > 100) {
                    ret = 100;
                }
                break;
        }

        return ret;
    }

    /**
     * A null listener is ignored; otherwise the result goes through a new
     * CompanionUtilCallbackDeliver wrapping the listener.
     */
    private static void deliver(@Nullable ICompanionUtilManagerOnCallbackListener callback, int result) {
        if (callback != null) {
            new CompanionUtilCallbackDeliver(callback).deliver(result);
        }
    }
}
