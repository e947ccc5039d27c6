/*
 * Runs as a bound Android service that owns at most one companion session to a chosen server,
 * carries numbered commands from clients to it, and relays each session result to every registered
 * client callback. Binding runs initialize, which sets up the account manager, the Wi-Fi and alarm
 * receivers, the store singletons and the handler; unbinding runs terminate, which stops
 * discovery, wakeup and the session, clears the stores and unregisters the receivers. A client
 * registers a callback, sets server data and title ids, then sends LOGIN; a standby target found
 * by discovery is woken first, and the session opens once discovery reports it running. Repeating
 * and one-shot alarms, together with a foreground polling task, force-close the session after the
 * app stays in the background. A separate anonymous discovery collects servers into a cached
 * result that the handler broadcasts when its timer fires.
 */
package com.ralverio.companionutil;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;

import com.ralverio.companionutil.web.CompanionUtilNpAccountManager;
import com.ralverio.companionutil.web.ICompanionUtilNpAccountManagerCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * CompanionUtilの呼び出しを管理するクラス
 */
public class CompanionUtilSessionService extends Service implements
        ICompanionUtilSessionCallback,
        ICompanionUtilSessionService,
        ICompanionUtilDiscoveryCallback {

    private static final String TAG = CompanionUtilSessionService.class.getSimpleName();
    static final String KEY_IS_SYSTEM_COMPANION = "KEY_IS_SYSTEM_COMPANION";
    /**
     * Action of the repeating alarm broadcast; the intent is limited to this package and is
     * rebuilt with the same action whenever the alarm is armed or cancelled.
     */
    private static final String ACTION_REPEAT_ALARM
            = "com.ralverio.companionutil.ACTION_REPEAT_ALARM";
    /**
     * Action of the one-shot disconnect alarm broadcast, handled by mAlarmReceiver next to the
     * repeat alarm.
     */
    private static final String ACTION_DISCONNECT_ALARM
            = "com.ralverio.companionutil.ACTION_DISCONNECT_ALARM";
    /** アラーム間隔 */
    private static final int REPEAT_ALARM_TIME = 30;
    /** 切断アラーム時間 */
    private static final int DISCONNECT_ALARM_TIME = 600;
    /** タイマー時間 */
    private static final int ANONYMOUS_DISCOVERY_TIMER = 5000;

    /**
     * Result codes sent as the first argument of onResultReady through broadCast; each session or
     * discovery callback below sends one code with its packet, and the service raises some itself,
     * such as LOGIN from deleteServer or ANONYMOUS_DISCOVERY from MyHandler.
     */
    static final int CALLBACK_RESULT_LOGIN = 0;
    static final int CALLBACK_RESULT_BOOT = 1;
    static final int CALLBACK_RESULT_OSK_INIT_STRING = 2;
    static final int CALLBACK_RESULT_OSK_CHANGE_STRING = 3;
    static final int CALLBACK_RESULT_OSK_CONTROL = 4;
    static final int CALLBACK_RESULT_STANDBY = 5;
    static final int CALLBACK_RESULT_HTTPD_STATUS = 6;
    static final int CALLBACK_RESULT_SCREEN_STATUS = 7;
    static final int CALLBACK_RESULT_SOCKET_CLOSE = 8;
    static final int CALLBACK_RESULT_ADD_SERVER = 9;
    static final int CALLBACK_RESULT_DELETE_SERVER = 10;
    static final int CALLBACK_RESULT_CHANGE_SERVER = 11;
    static final int CALLBACK_RESULT_LOGOUT = 12;
    static final int CALLBACK_RESULT_BOOT2 = 13;
    static final int CALLBACK_RESULT_ANONYMOUS_DISCOVERY = 14;
    static final int CALLBACK_RESULT_COMMENT_VIEWER_START_RESULT = 15;
    static final int CALLBACK_RESULT_COMMENT_VIEWER_NEW_COMMENT = 16;
    static final int CALLBACK_RESULT_COMMENT_VIEWER_NEW_COMMENT_HALF = 17;
    static final int CALLBACK_RESULT_COMMENT_VIEWER_EVENT = 18;
    static final int CALLBACK_RESULT_COMMENT_VIEWER_AIR = 19;
    static final int CALLBACK_RESULT_SIGNIN_ACCOUNT_UPDATED = 20;
    static final int CALLBACK_RESULT_OSK_STATUS_UPDATED = 21;

    /**
     * Command codes accepted by serviceCommand; the values are not contiguous, any code not listed
     * reaches the default branch and returns an empty array, and a new code must not reuse a value
     * listed here.
     */
    static final int SERVICE_COMMAND_SESSION_ALIVE = 0;
    static final int SERVICE_COMMAND_SET_SERVERDATA = 1;
    static final int SERVICE_COMMAND_LOGIN = 3;
    static final int SERVICE_COMMAND_CLOSE = 4;
    static final int SERVICE_COMMAND_FORCE_CLOSE = 5;
    static final int SERVICE_COMMAND_GAME_BOOT = 8;
    static final int SERVICE_COMMAND_OSK_START = 11;
    static final int SERVICE_COMMAND_OSK_CHANGE_STRING = 12;
    static final int SERVICE_COMMAND_OSK_CONTROL = 13;
    static final int SERVICE_COMMAND_SET_TITLE_ID = 15;
    static final int SERVICE_COMMAND_GAME_BOOT_RESET = 16;
    static final int SERVICE_COMMAND_STANDBY = 17;
    static final int SERVICE_COMMAND_STANDBY_RESET = 18;
    static final int SERVICE_COMMAND_RC_STATUS = 19;
    static final int SERVICE_COMMAND_RETRY_LOGIN = 20;
    static final int SERVICE_COMMAND_START_DISCOVERY = 21;
    static final int SERVICE_COMMAND_STOP_DISCOVERY = 22;
    static final int SERVICE_COMMAND_LOGOUT = 23;
    static final int SERVICE_COMMAND_GAME_BOOT2 = 24;
    static final int SERVICE_COMMAND_GET_TITLE_ID = 25;
    static final int SERVICE_COMMAND_IS_ANONYMOUS_DISCOVERY = 26;
    static final int SERVICE_COMMAND_START_ANONYMOUS_DISCOVERY = 27;
    static final int SERVICE_COMMAND_CANCEL_ANONYMOUS_DISCOVERY = 28;
    static final int SERVICE_COMMAND_BOOT_DIALOG_CANCEL2 = 29;
    static final int SERVICE_COMMAND_SEND_CLIENT_STATUS = 30;
    static final int SERVICE_COMMAND_COMMENT_VIEWER_START_REQUEST = 31;
    static final int SERVICE_COMMAND_COMMENT_VIEWER_EVENT = 32;
    static final int SERVICE_COMMAND_COMMENT_VIEWER_SEND_COMMENT = 33;
    static final int SERVICE_COMMAND_CHANGE_SIGNIN_SSO_TYPE = 34;
    /**
     * Message code for the anonymous discovery timeout; START_ANONYMOUS_DISCOVERY sends it delayed
     * on success or at once on failure, and CANCEL_ANONYMOUS_DISCOVERY and terminate remove
     * pending copies.
     */
    static final int MSG_ANONYMOUS_DISCOVERY_TIMER = 768;

    /**
     * Registered client callbacks in a copy-on-write list, so a client can register or unregister
     * while a broadcast runs; duplicates are not rejected, so a callback registered twice gets
     * each result twice until removed twice.
     */
    private final CopyOnWriteArrayList<ICompanionUtilSessionServiceCallback> mCallbackList
                = new CopyOnWriteArrayList<>();
    /**
     * The single active session, or null; LOGIN and changeServer stop the old one before replacing
     * it, and CLOSE, FORCE_CLOSE and terminate stop it and set it to null.
     */
    private CompanionUtilSession mSession = null;
    /**
     * Target server set by SET_SERVERDATA; addServer and changeServer replace it with a clone when
     * the GUID matches. LOGIN reads it without a null check, so it must be set before LOGIN.
     */
    private CompanionUtilServerData mServerData;
    /**
     * Discovery created lazily by START_DISCOVERY with this service as its callback; its search
     * mode moves between wakeup, discovery and launch while a standby target is being woken.
     */
    private CompanionUtilDiscovery mDiscovery = null;
    /**
     * Discovery whose results go to AnonymousDiscoveryCallback and the cached result instead of
     * straight to clients; set to null when it fails to start.
     */
    private CompanionUtilDiscovery mAnonymousDiscovery = null;
    /**
     * Wakeup sender for a standby target, rebuilt on each LOGIN that wakes and stopped by
     * STOP_DISCOVERY, terminate and the end of a wake.
     */
    private CompanionUtilWakeup mWakeup = null;
    private boolean mIsGameCompanion = false;
    /**
     * True while a wake is in progress; deleteServer and changeServer act on the target GUID only
     * while it is set.
     */
    private boolean mIsWakeup = false;
    /**
     * Title ids from SET_TITLE_ID, passed to the normal discovery and to gameBoot; null until that
     * command has run.
     */
    private ArrayList<String> mTitleIdList = null;
    /**
     * Pending standby request from STANDBY; it gets deliver(-1) and is cleared when the standby
     * result arrives or when no session exists, and is dropped without delivery on close, socket
     * close, STANDBY_RESET and terminate.
     */
    private CompanionUtilServiceCommandStandby mServiceCommandStandby;
    /**
     * Store singletons fetched in initialize; terminate clears all of them, and socket close
     * clears the httpd, screen and OSK stores.
     */
    private CompanionUtilStoreToken mStoreToken;
    private CompanionUtilStoreAccount mStoreAccount;
    private CompanionUtilStoreInitialInfo mStoreInitialInfo;
    private CompanionUtilStoreBaseUrl mStoreBaseUrl;
    private CompanionUtilNpAccountManager mNpAccountManager;
    private CompanionUtilStoreApplicationInfo mApplicationInfo;
    private CompanionUtilStoreHttpdStatus mHttpdStatus;
    private CompanionUtilStoreScreenStatus mScreenStatus;
    private CompanionUtilStoreOskStatus mOskStatus;
    /**
     * Last known Wi-Fi state, seeded in initialize and changed only when a broadcast reports a
     * different value; anonymous discovery starts only while it is true or on an emulator.
     */
    private boolean mWifiConnected = false;
    /**
     * Lock for mIsAppForeground, which the polling task writes and the alarm receiver reads.
     */
    private final Object mSyncObject = new Object();
    private AnonymousDiscoveryCallback mAnonymousDiscoveryCallback;
    /**
     * Cached result of the latest anonymous discovery; replaced on each start, filled by
     * AnonymousDiscoveryCallback and broadcast by MyHandler.
     */
    private CompanionUtilDiscoveryResult mAnonymousDiscoveryResult;
    /**
     * Created in initialize, so anonymous discovery commands need the service to be bound first.
     */
    private MyHandler mMyHandler;
    /**
     * Starts false, so an alarm that fires before the first foreground check treats the app as in
     * the background.
     */
    private boolean mIsAppForeground = false;
    /**
     * The running foreground polling task, or null; at most one runs, because starting a new one
     * stops the old.
     */
    private ApplicationForegroundCheckTask mTask;
    /**
     * アラーム受信
     */
    private final BroadcastReceiver mAlarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An alarm that fires with no live socket cancels both alarms and the polling task and
            // does nothing else.
            if (mSession == null || !mSession.isSocketAlive()) {
                cancelAlarm();
                return;
            }
            boolean isForeground = isAppForeground();
            CompanionUtilLogUtil.d(TAG, "onReceive : " + isForeground);
            // The repeat alarm fires every 30 seconds and, while the app is in the foreground,
            // re-arms the 600-second disconnect alarm; in the background it leaves that alarm
            // alone, so it fires about 600 seconds after the last tick that saw the app in front.
            if (intent.getAction().equals(ACTION_REPEAT_ALARM)) {
                CompanionUtilLogUtil.i(TAG, "ACTION_REPEAT_ALARM time up");
                if (isForeground) {
                    startDisconnectAlarm();
                }
            } else if (intent.getAction().equals(ACTION_DISCONNECT_ALARM)) {
                CompanionUtilLogUtil.i(TAG, "ACTION_DISCONNECT_ALARM time up");
                // A disconnect alarm that fires while the app is in the foreground re-arms itself;
                // in the background it force-closes the session, and that also cancels both alarms
                // and the polling task.
                if (isForeground) {
                    startDisconnectAlarm();
                } else {
                    serviceCommand(SERVICE_COMMAND_FORCE_CLOSE, null);
                }
            }
        }
    };

    private final BroadcastReceiver mConnectivityActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Re-reads Wi-Fi state on every connectivity broadcast; onWifiConnectedChanged ignores
            // broadcasts that leave the state unchanged.
            boolean isWifiConnected = CompanionUtilManager.isWifiConnected(
                    getApplicationContext());
            onWifiConnectedChanged(isWifiConnected);
        }
    };

    /**
     * NpAccountManagerのコールバック
     */
    private final ICompanionUtilNpAccountManagerCallback
            mNpAccountManagerCallback =
            new ICompanionUtilNpAccountManagerCallback() {
        // Acts only while an access token is held: clears token and account, force-closes the
        // session, then tells clients which event caused it; with no token the event is only
        // logged.
        public void notifyAccountUpdated(
                CompanionUtilNpAccountManager.EventType et) {
            boolean hasToken = CompanionUtilStoreToken.getInstance().hasAccessToken();
            CompanionUtilLogUtil.d(TAG, "notifyAccountUpdated:["
                    + hasToken + "]" + et);
            if (hasToken) {
                //保持していたトークン情報を破棄
                CompanionUtilStoreToken.getInstance().clear();
                CompanionUtilStoreAccount.getInstance().clear();
                //通信切断
                serviceCommand(SERVICE_COMMAND_FORCE_CLOSE, null);
                //サインインアカウント情報が更新された事を通知する
                broadCast(CALLBACK_RESULT_SIGNIN_ACCOUNT_UPDATED, et);
            }
        }

        // Compares the digest in the event bundle under key pl1 with the stored token's digest; a
        // null bundle, a missing or empty value, or any difference gives false. Example: stored
        // digest equal to the bundle value returns true and the change is ignored.
        private boolean checkMatchDigest(Bundle info) {
            boolean isMatch = true;
            if (info != null) {
                String chgDigest = info.getString("pl1", "");
                String nowDigest = mStoreToken.getToken().digest;
                CompanionUtilLogUtil.d(TAG,
                        "[now]:" + nowDigest + " [chg]:" + chgDigest);
                if (chgDigest.isEmpty() || !chgDigest.equals(nowDigest)) {
                    isMatch = false;
                }
            } else {
                isMatch = false;
            }
            CompanionUtilLogUtil.d(TAG, "checkMatchDigest: " + isMatch);
            return isMatch;
        }

        @Override
        public void handleEvent(
                CompanionUtilNpAccountManager.EventType et, Bundle info) {
            CompanionUtilLogUtil.i(TAG, "notifyEvent:" + et);
            // Sign-out, instance invalidation and account removal always reach
            // notifyAccountUpdated; a change reaches it only when the digest differs from the
            // stored one, and other event types are ignored.
            switch (et) {
                case INSTANCE_INVALIDATED:
                case ACCOUNT_SIGNED_OUT:
                    //アプリ側の都合以外のログアウト
                    notifyAccountUpdated(et);
                    break;
                case ACCOUNT_CHANGED:
                    //アプリ側がアカウント変更したか判定
                    if (!checkMatchDigest(info)) {
                        notifyAccountUpdated(et);
                    }
                    break;
                case ACCOUNT_REMOVED:
                    //アカウントが削除された
                    notifyAccountUpdated(et);
                    break;
                default:
                    //no action
                    break;
            }
        }
    };

    /****************************************************************/

    @SuppressLint({"WorldReadableFiles", "WorldWriteableFiles"})
    @Override
    public void onCreate() {
        super.onCreate();
        CompanionUtilLogUtil.d(TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        CompanionUtilLogUtil.d(TAG, "onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        CompanionUtilLogUtil.d(TAG, "onBind");
        // Setup here is paired with terminate in onUnbind; the value 1 is passed on to the account
        // manager's initialize as its init type.
        initialize(1);
        return new SessionServiceBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CompanionUtilLogUtil.d(TAG, "onDestroy");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        super.onUnbind(intent);
        CompanionUtilLogUtil.d(TAG, "onUnbind");
        // Tears down everything initialize set up; returning true asks the framework to call
        // onRebind, not onBind, for later binds.
        terminate();
        return true;
    }

    @Override
    public void registerCallback(ICompanionUtilSessionServiceCallback callback) {
        // Registration does not check for duplicates; the size is logged only for tracing.
        mCallbackList.add(callback);
        int size = mCallbackList.size();
        CompanionUtilLogUtil.i(TAG, "ISessionService.Stub registerCallback[" + size + "]");
    }

    @Override
    public void unregisterCallback(ICompanionUtilSessionServiceCallback callback) {
        mCallbackList.remove(callback);
        int size = mCallbackList.size();
        CompanionUtilLogUtil.i(TAG, "ISessionService.Stub unregisterCallback[" + size + "]");
    }

    @Override
    public CompanionUtilServerData getServerData() {
        // Hands out a clone, so a caller cannot change the service's target through the returned
        // object.
        return mServerData != null ? mServerData.clone() : null;
    }

    /**
     * Dispatches one command and returns its result as a string array; most branches return an
     * empty array, START_DISCOVERY, STOP_DISCOVERY and LOGOUT return null, and commands that need
     * a session do nothing when there is none.
     */
    @Override
    public String[] serviceCommand(int command, Object param) {
        CompanionUtilLogUtil.i(TAG, "ISessionService.serviceCommand[" + command + "]");
        CompanionUtilStringArray array = new CompanionUtilStringArray();
        switch (command) {
            case SERVICE_COMMAND_SESSION_ALIVE:
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_SESSION_ALIVE");
                // Returns an empty array when there is no session, when its socket is down, or
                // when the socket is up but no server data is set.
                if (mSession == null) {
                    CompanionUtilLogUtil.d(TAG, "ISessionService.serviceCommand session==null");
                    return array.toArray();
                }
                if (!mSession.isSocketAlive()) {
                    CompanionUtilLogUtil.d(TAG, "ISessionService.serviceCommand isSocketAlive==false");
                    return array.toArray();
                }
                CompanionUtilLogUtil.d(TAG, "ISessionService.serviceCommand isSocketAlive==true");
                // Otherwise returns five values in fixed order, guid, name, IP address, port and
                // status, which callers read by position.
                if (mServerData != null) {
                    array.add(mServerData.getGuid());
                    array.add(mServerData.getName());
                    array.add(mServerData.getIpAddress());
                    array.add(mServerData.getPort());
                    array.add(mServerData.getStatus());
                }
                return array.toArray();
            case SERVICE_COMMAND_SET_SERVERDATA:
                // The param must be a ConcurrentHashMap holding the server under key ServerData; a
                // missing key sets the target to null.
                ConcurrentHashMap map = (ConcurrentHashMap) param;
                CompanionUtilServerData previousServerData = mServerData;
                mServerData = (CompanionUtilServerData) map.get("ServerData");
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_SET_SERVERDATA["
                        + mServerData + "]");
                // With both old and new data present, the same GUID keeps the standby flag learned
                // at login, and a different GUID closes the session to the old server; if either
                // side is null nothing more happens.
                if (previousServerData != null && mServerData != null) {
                    if (previousServerData.getGuid().equals(mServerData.getGuid())) {
                        //スタンバイモードの切り替わりへの対応
                        //同一GUIDの場合スタンバイオプション情報を引き継ぐ
                        mServerData.setSupportStandbyMode(
                                previousServerData.getSupportStandbyMode());
                    } else {
                        //対象サーバーのGUIDが切り替わった場合切断する
                        serviceCommand(SERVICE_COMMAND_FORCE_CLOSE, null);
                    }
                }
                return array.toArray();
            // The three comment viewer commands forward param unchanged to the session and do
            // nothing without one.
            case SERVICE_COMMAND_COMMENT_VIEWER_START_REQUEST:
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_COMMENT_VIEWER_START_REQUEST");
                if (mSession != null) {
                    mSession.commentViewerStartRequest(param);
                }
                return array.toArray();
            case SERVICE_COMMAND_COMMENT_VIEWER_EVENT:
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_COMMENT_VIEWER_START_REQUEST");
                if (mSession != null) {
                    mSession.commentViewerEvent(param);
                }
                return array.toArray();
            case SERVICE_COMMAND_COMMENT_VIEWER_SEND_COMMENT:
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_COMMENT_VIEWER_SEND_COMMENT");
                if (mSession != null) {
                    mSession.commentViewerSendComment(param);
                }
                return array.toArray();
            case SERVICE_COMMAND_START_DISCOVERY:
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_START_DISCOVERY");
                // Set here and cleared only when the discovery fails to start, so
                // SERVICE_COMMAND_LOGIN takes the wake path, which the discovery follows, whenever
                // the target status is 2.
                mIsGameCompanion = true; //ゲームコンパニオン判定
                // The discovery object is kept across starts; only a failed start discards it, so
                // the next start builds a new one.
                if (mDiscovery == null) {
                    mDiscovery = new CompanionUtilDiscovery(
                            CompanionUtilManager.isEmulator()
                            , CompanionUtilManager.mBroadCastAddress);
                    mDiscovery.setCallback(this);
                }
                // A started discovery returns null and a failed one returns a single false.
                boolean isStart = mDiscovery.startDiscovery(mTitleIdList);
                if (!isStart) {
                    mDiscovery = null;
                    mIsGameCompanion = false;
                    return new String[]{"false"};
                }
                return null;
            case SERVICE_COMMAND_STOP_DISCOVERY:
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_STOP_DISCOVERY");
                // Stops discovery and any wake in progress but keeps the discovery object for the
                // next start.
                if (mDiscovery != null) {
                    mDiscovery.stopDiscovery();
                }
                if (mWakeup != null) {
                    mWakeup.stopWakeup();
                }
                mIsWakeup = false;
                return null;
            case SERVICE_COMMAND_SET_TITLE_ID:
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_SET_TITLE_ID");
                // Stores the list reference as given, without copying it.
                mTitleIdList = (ArrayList) param;
                return array.toArray();
            case SERVICE_COMMAND_GET_TITLE_ID:
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_GET_TITLE_ID");
                // Reads the list without a null check, so SET_TITLE_ID must have run first.
                return mTitleIdList.toArray(
                        new String[mTitleIdList.size()]);
            case SERVICE_COMMAND_START_ANONYMOUS_DISCOVERY:
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_START_ANONYMOUS_DISCOVERY");
                if (mAnonymousDiscovery == null) {
                    mAnonymousDiscovery = new CompanionUtilDiscovery(
                            CompanionUtilManager.isEmulator()
                            , CompanionUtilManager.mBroadCastAddress);
                    mAnonymousDiscovery.setCallback(mAnonymousDiscoveryCallback);
                }
                // Starts only with Wi-Fi up or on an emulator. On success a fresh result is cached
                // for AnonymousDiscoveryCallback to fill, any old timer is removed, and MyHandler
                // broadcasts the result after 5000 ms; the call returns a single true.
                if (mWifiConnected || CompanionUtilManager.isEmulator()) {
                    isStart = mAnonymousDiscovery.startDiscovery(
                            (ArrayList) param);
                    if (isStart) {
                        //キャッシュクリア
                        mAnonymousDiscoveryResult =
                                new CompanionUtilDiscoveryResult();
                        mAnonymousDiscoveryResult.setError(-1);
                        mAnonymousDiscoveryResult.setDetailError(CompanionUtilResult.ERROR_DETAIL_NONE);
                        mAnonymousDiscoveryResult.setReason(0);
                        //タイムアウト監視
                        mMyHandler.removeMessages(MSG_ANONYMOUS_DISCOVERY_TIMER);
                        mMyHandler.sendEmptyMessageDelayed(MSG_ANONYMOUS_DISCOVERY_TIMER
                                , ANONYMOUS_DISCOVERY_TIMER);
                        return array.add("true").toArray();
                    }
                    // A failed start drops the object so the next request builds a new one, then
                    // falls through to the failure path below.
                    mAnonymousDiscovery = null;
                }
                //失敗通知
                mAnonymousDiscoveryResult =
                        new CompanionUtilDiscoveryResult();
                mAnonymousDiscoveryResult.setError(3);
                mAnonymousDiscoveryResult.setDetailError(CompanionUtilResult.ERROR_DETAIL_NO_NETWORK);
                mAnonymousDiscoveryResult.setReason(1);
                //タイムアウト通知
                mMyHandler.removeMessages(MSG_ANONYMOUS_DISCOVERY_TIMER);
                mMyHandler.sendEmptyMessage(MSG_ANONYMOUS_DISCOVERY_TIMER);
                return array.add("false").toArray();
            case SERVICE_COMMAND_CANCEL_ANONYMOUS_DISCOVERY:
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_CANCEL_ANONYMOUS_DISCOVERY");
                // Only a running discovery is stopped, and its pending timer is removed with it,
                // so no result is broadcast for a cancelled run; an absent or idle discovery
                // leaves any queued message in place.
                if (mAnonymousDiscovery != null
                        && mAnonymousDiscovery.isDiscovery()) {
                    mMyHandler.removeMessages(MSG_ANONYMOUS_DISCOVERY_TIMER);
                    mAnonymousDiscovery.stopDiscovery();
                }
                return array.toArray();
            case SERVICE_COMMAND_IS_ANONYMOUS_DISCOVERY:
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_IS_ANONYMOUS_DISCOVERY");
                // Returns a single true while the anonymous discovery is running and false
                // otherwise, including when none exists.
                if (mAnonymousDiscovery != null
                        && mAnonymousDiscovery.isDiscovery()) {
                    array.add("true");
                } else {
                    array.add("false");
                }
                return array.toArray();
            case SERVICE_COMMAND_LOGIN:
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_LOGIN");
                // A standby target found through START_DISCOVERY is woken instead of connected: a
                // wakeup goes to its IP on port 987 with the signed-in account id, and discovery
                // switches to wakeup mode. mDiscovery is non-null here, since the flag stays set
                // only after a successful start.
                if (mIsGameCompanion && mServerData.getStatus() == CompanionUtilDiscovery.STATUS_STANDBY) {
                    mIsWakeup = true;
                    CompanionUtilLogUtil.d(TAG, "STATUS_STANDBY .. start wakeup");
                    String accountId = CompanionUtilStoreAccount.getInstance().getmAccountId();
                    // Created for each wake, so it goes to this target with this account id.
                    if (mWakeup != null) {
                        mWakeup.stopWakeup();
                    }
                    mWakeup = new CompanionUtilWakeup(
                            mServerData.getIpAddress(), 987, accountId);
                    mWakeup.startWakeup();
                    mDiscovery.setSearchMode(CompanionUtilDiscovery.MODE_WAKEUP);
                    return array.toArray();
                }
                // Otherwise any old session is stopped and a new one opens to the target's IP and
                // port; both alarms and the polling task are started before the session itself.
                if (mSession != null) {
                    mSession.stopSession();
                }
                mSession = new CompanionUtilSession(
                        mServerData.getIpAddress(),
                        mServerData.getPort());
                mSession.setCallback(this);
                startAlarm();
                mSession.startSession();
                return array.toArray();
            case SERVICE_COMMAND_CLOSE:
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_CLOSE ["
                        + mCallbackList.size() + "]");
                //バインドされたクライアントが無くなった場合、通信終了
                cancelAlarm();
                mServiceCommandStandby = null;
                // The session stops only while at most one client is registered; with two or more
                // clients, alarms, the polling task and the pending standby are dropped but the
                // session keeps running.
                if (mSession != null && mCallbackList.size() <= 1) {
                    mSession.stopSession();
                    mSession = null;
                }
                return array.toArray();
            case SERVICE_COMMAND_FORCE_CLOSE:
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_FORCE_CLOSE");
                //アプリ側がバインドの有無に関係なく強制的に通信終了（アカウント情報変更、アラーム時）
                cancelAlarm();
                mServiceCommandStandby = null;
                if (mSession != null) {
                    mSession.stopSession();
                    mSession = null;
                }
                return array.toArray();
            case SERVICE_COMMAND_GAME_BOOT:
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_GAME_BOOT");
                // Returns -1 when the request is passed to the session and 3 when there is no
                // session; the outcome of the boot arrives later through bootResultCallback.
                if (mSession != null) {
                    mSession.gameBoot(mTitleIdList);
                    array.add(-1);
                } else {
                    array.add(3);
                }
                return array.toArray();
            case SERVICE_COMMAND_GAME_BOOT_RESET:
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_GAME_BOOT_RESET");
                if (mSession != null) {
                    mSession.gameBootReset();
                }
                return array.toArray();
            case SERVICE_COMMAND_GAME_BOOT2:
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_GAME_BOOT2");
                // Same return values as GAME_BOOT; the outcome arrives through
                // bootResult2Callback.
                if (mSession != null) {
                    mSession.gameBoot2(param);
                    array.add(-1);
                } else {
                    array.add(3);
                }
                return array.toArray();
            case SERVICE_COMMAND_BOOT_DIALOG_CANCEL2:
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_BOOT_DIALOG_CANCEL2");
                // The OSK, boot-dialog and remote-control commands below forward param to the
                // session and do nothing without one.
                if (mSession != null) {
                    mSession.bootDialogCancel2(param);
                }
                return array.toArray();
            case SERVICE_COMMAND_OSK_START:
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_OSK_START");
                if (mSession != null) {
                    mSession.oskStart();
                }
                return array.toArray();
            case SERVICE_COMMAND_OSK_CHANGE_STRING:
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_OSK_CHANGE_STRING");
                if (mSession != null) {
                    mSession.oskChgStr(param);
                }
                return array.toArray();
            case SERVICE_COMMAND_OSK_CONTROL:
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_OSK_CONTROL");
                if (mSession != null) {
                    mSession.oskControl(param);
                }
                return array.toArray();
            case SERVICE_COMMAND_STANDBY:
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_STANDBY");
                // A CompanionUtilServiceCommandStandby param is kept and sends its own delay;
                // standbyResultCallback later delivers -1 to it and force-closes. Any other param,
                // or null, sends a request with delay 0 and keeps nothing. Without a session a
                // kept request gets -1 at once, while a plain one does nothing.
                mServiceCommandStandby = null;
                if (param != null) {
                    if (param instanceof CompanionUtilServiceCommandStandby) {
                        mServiceCommandStandby = (CompanionUtilServiceCommandStandby) param;
                    }
                }
                if (mServiceCommandStandby != null) {
                    if (mSession != null) {
                        mSession.standbyRequest(mServiceCommandStandby.getDelay());
                    } else {
                        mServiceCommandStandby.deliver(-1);
                        mServiceCommandStandby = null;
                    }
                } else {
                    if (mSession != null) {
                        mSession.standbyRequest(0);
                    }
                }
                return array.toArray();
            case SERVICE_COMMAND_STANDBY_RESET:
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_STANDBY_RESET");
                // Drops any pending standby request, so a standby result that arrives later no
                // longer closes the session.
                mServiceCommandStandby = null;
                if (mSession != null) {
                    mSession.standbyResetRequest();
                }
                return array.toArray();
            case SERVICE_COMMAND_RC_STATUS:
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_RC_STATUS");
                if (mSession != null) {
                    mSession.remoteControlRequest(param);
                }
                return array.toArray();
            case SERVICE_COMMAND_RETRY_LOGIN:
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_RETRY_LOGIN");
                if (mSession != null) {
                    // Asks the existing session to log in again; it does not open a new session.
                    mSession.retryLogin();
                }
                return array.toArray();
            case SERVICE_COMMAND_LOGOUT:
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_LOGOUT");
                if (mSession != null) {
                    // Returns null; the outcome arrives through logoutResultCallback.
                    mSession.logout();
                }
                return null;
            case SERVICE_COMMAND_SEND_CLIENT_STATUS:
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_SEND_CLIENT_STATUS");
                if (mSession != null) {
                    mSession.sendClientStatus();
                }
                return array.toArray();
            case SERVICE_COMMAND_CHANGE_SIGNIN_SSO_TYPE:
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_CHANGE_SIGNIN_SSO_TYPE");
                // The param must be an Integer; null is ignored.
                if (param != null) {
                    mNpAccountManager.changeSsoType((Integer) param);
                }
                return array.toArray();
            default:
                break;
        }
        return array.toArray();
    }

    /**
     * 初期化
     * @param initType サインイン管理クラスの初期化種別
     */
    private void initialize(int initType) {
        // Must run before any command that uses the handler, the stores or the account manager,
        // and each part here is undone in terminate.
        Context context = getApplicationContext();
        // Seeding the state here means a first connectivity broadcast that reports the same state
        // is ignored.
        mWifiConnected = CompanionUtilManager.isWifiConnected(context);
        //サインイン管理クラス初期化
        mNpAccountManager = new CompanionUtilNpAccountManager(context,
                mNpAccountManagerCallback);
        mNpAccountManager.initialize(initType);
        //Wi-Fi接続状態の監視を登録
        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        // Connectivity broadcasts drive onWifiConnectedChanged, which force-closes the session
        // when Wi-Fi is lost.
        registerReceiver(mConnectivityActionReceiver, filter);
        //アラーム受信に使用するフィルタを登録
        filter = new IntentFilter();
        filter.addAction(ACTION_REPEAT_ALARM);
        filter.addAction(ACTION_DISCONNECT_ALARM);
        // Both alarm actions share one receiver that branches on the action.
        registerReceiver(mAlarmReceiver, filter);
        //インスタンス取得
        mStoreToken = CompanionUtilStoreToken.getInstance();
        mStoreAccount = CompanionUtilStoreAccount.getInstance();
        mStoreInitialInfo = CompanionUtilStoreInitialInfo.getInstance();
        mStoreBaseUrl = CompanionUtilStoreBaseUrl.getInstance();
        mApplicationInfo = CompanionUtilStoreApplicationInfo.getInstance();
        mHttpdStatus = CompanionUtilStoreHttpdStatus.getInstance();
        mScreenStatus = CompanionUtilStoreScreenStatus.getInstance();
        mOskStatus = CompanionUtilStoreOskStatus.getInstance();
        //匿名ディスカバリオブジェクト生成
        mAnonymousDiscoveryCallback = new AnonymousDiscoveryCallback();
        //タイマー監視とUI-Threadでの実行のためのHandler
        mMyHandler = new MyHandler(this);
        //スタンバイコマンド初期化
        mServiceCommandStandby = null;
    }

    /**
     * 終了
     */
    private void terminate() {
        // Discovery, the wakeup and the anonymous timer are stopped whether or not a session
        // exists; alarms are cancelled only with a session.
        if (mDiscovery != null) {
            // Each discovery, wakeup and session is stopped before the stores are cleared.
            mDiscovery.stopDiscovery();
        }
        if (mWakeup != null) {
            mWakeup.stopWakeup();
        }
        mIsWakeup = false;
        if (mAnonymousDiscovery != null) {
            //タイマーキャンセル
            mMyHandler.removeMessages(MSG_ANONYMOUS_DISCOVERY_TIMER);
            //匿名ディスカバリ停止
            mAnonymousDiscovery.stopDiscovery();
        }
        if (mSession != null) {
            cancelAlarm();
            mSession.stopSession();
            mSession = null;
        }
        // All stores are cleared, so token, account and status data must be obtained again after
        // the next bind.
        mStoreToken.clear();
        mStoreAccount.clear();
        mStoreInitialInfo.clear();
        mStoreBaseUrl.clear();
        mApplicationInfo.clear();
        mHttpdStatus.clear();
        mScreenStatus.clear();
        mOskStatus.clear();
        // Both receivers were registered in initialize; unregistering here keeps the pair
        // balanced.
        unregisterReceiver(mConnectivityActionReceiver);
        unregisterReceiver(mAlarmReceiver);
        mNpAccountManager.terminate();
        //スタンバイコマンド初期化
        mServiceCommandStandby = null;
    }

    /**
     * 定期アラーム・切断アラーム・アプリ表示チェックを起動
     */
    private void startAlarm() {
        // Arms all three timers together; LOGIN and changeServer call this just before starting a
        // session, and cancelAlarm undoes all three.
        CompanionUtilLogUtil.i(TAG, "startAlarm");
        startRepeatAlarm();
        startDisconnectAlarm();
        startAppActiveCheckTask();
    }

    /**
     * 定期アラームを仕掛ける.
     */
    @SuppressLint("ShortAlarm")
    private void startRepeatAlarm() {
        CompanionUtilLogUtil.i(TAG, "startRepeatAlarm");
        Intent intent = new Intent();
        intent.setAction(ACTION_REPEAT_ALARM);
        intent.setPackage(getPackageName());
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent for this action and request code
        // 0.
        PendingIntent sender = PendingIntent.getBroadcast(
                this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT); //ペンディングの作成
        long now = SystemClock.elapsedRealtime(); //ただのミリ秒
        // The first alarm fires 30 s ahead and then every 30 s on the elapsed-time clock, without
        // waking a sleeping device.
        now += REPEAT_ALARM_TIME * 1000;
        AlarmManager alarm = (AlarmManager) getSystemService(Service.ALARM_SERVICE);
        alarm.setRepeating(AlarmManager.ELAPSED_REALTIME,
                now, REPEAT_ALARM_TIME * 1000, sender);
    }

    /**
     * 切断アラームを仕掛ける.
     */
    private void startDisconnectAlarm() {
        CompanionUtilLogUtil.i(TAG, "startDisconnectAlarm");
        Intent intent = new Intent();
        intent.setAction(ACTION_DISCONNECT_ALARM);
        intent.setPackage(getPackageName());
        // FLAG_CANCEL_CURRENT cancels the earlier pending intent, so calling this again moves the
        // deadline forward instead of adding a second alarm.
        PendingIntent sender = PendingIntent.getBroadcast(
                this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT); //ペンディングの作成
        long now = SystemClock.elapsedRealtime(); //ただのミリ秒
        // The alarm is set 600 seconds ahead, 600 * 1000 = 600000 ms, and wakes the device when it
        // fires.
        now += DISCONNECT_ALARM_TIME * 1000;
        AlarmManager alarm = (AlarmManager) getSystemService(Service.ALARM_SERVICE);
        alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, now, sender);
    }

    /**
     * アプリ表示・非表示チェックタスク起動
     */
    private void startAppActiveCheckTask() {
        // The old task is stopped first so only one loop polls at a time.
        if (mTask != null) {
            mTask.setRunning(false);
            mTask.cancel(true);
        }
        mTask = new ApplicationForegroundCheckTask();
        mTask.setRunning(true);
        // Runs on the thread pool because its loop never ends by itself and would otherwise hold
        // up other AsyncTasks on the serial executor.
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * アラームキャンセル
     */
    private void cancelAlarm() {
        // Cancels both alarms and stops the polling task; calling it with nothing armed does no
        // harm here.
        CompanionUtilLogUtil.i(TAG, "cancelAlarm");
        cancelRepeatAlarm();
        cancelDisconnectAlarm();
        cancelAppActiveCheckTask();
    }

    /**
     * 定期アラームをキャンセル
     */
    private void cancelRepeatAlarm() {
        CompanionUtilLogUtil.i(TAG, "cancelRepeatAlarm");
        // Rebuilds an intent with the same action and package as startRepeatAlarm so the cancel
        // targets that alarm.
        Intent intent = new Intent();
        intent.setAction(ACTION_REPEAT_ALARM);
        intent.setPackage(getPackageName());
        PendingIntent sender = PendingIntent.getBroadcast(
                this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT); //ペンディングの作成
        AlarmManager alarm = (AlarmManager) getSystemService(Service.ALARM_SERVICE);
        alarm.cancel(sender);
    }

    /**
     * 切断アラームをキャンセル
     */
    private void cancelDisconnectAlarm() {
        CompanionUtilLogUtil.i(TAG, "cancelDisconnectAlarm");
        // Rebuilds an intent with the same action and package as startDisconnectAlarm so the
        // cancel targets that alarm.
        Intent intent = new Intent();
        intent.setAction(ACTION_DISCONNECT_ALARM);
        intent.setPackage(getPackageName());
        PendingIntent sender = PendingIntent.getBroadcast(
                this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT); //ペンディングの作成
        AlarmManager alarm = (AlarmManager) getSystemService(Service.ALARM_SERVICE);
        alarm.cancel(sender);
    }

    /**
     * アプリ表示・非表示タスクキャンセル
     */
    private void cancelAppActiveCheckTask() {
        if (mTask != null) {
            // Clearing the flag ends the loop, and cancel(true) interrupts the 10-second sleep so
            // it ends soon.
            mTask.setRunning(false);
            mTask.cancel(true);
            mTask = null;
        }
    }

    /****************************************************************/

    /**
     * 接続している各Activityへブロードキャスト
     */
    private void broadCast(int result, Object param) {
        // Callbacks run one after another on the caller's thread, in registration order.
        ArrayList<ICompanionUtilSessionServiceCallback> callbacks =
                new ArrayList<>(mCallbackList);
        //登録解除時のConcurrentModificationException.対策
        for (ICompanionUtilSessionServiceCallback callback : callbacks) {
            callback.onResultReady(result, param);
        }
    }

    @Override
    public void loginResultCallback(CompanionUtilPacketLoginResult param) {
        CompanionUtilLogUtil.i(TAG, "loginResultCallback Result" + param);
        //スタンバイオプション取得
        if (mServerData != null) {
            // A standby option of 0 marks the server as supporting standby mode and any other
            // value as not; SET_SERVERDATA carries this flag over to new data with the same GUID.
            mServerData.setSupportStandbyMode(
                    (param.getStandbyOption() == 0));
        }
        broadCast(CALLBACK_RESULT_LOGIN, param);
        // Discovery is stopped once a login result arrives, whether the login succeeded or not.
        if (mDiscovery != null) {
            mDiscovery.stopDiscovery();
        }
    }

    @Override
    public void logoutResultCallback(CompanionUtilPacketLogoutResult param) {
        CompanionUtilLogUtil.i(TAG, "logoutResultCallback Result" + param);
        broadCast(CALLBACK_RESULT_LOGOUT, param);
    }

    @Override
    public void bootResultCallback(CompanionUtilPacketBootResult param) {
        CompanionUtilLogUtil.i(TAG, "PacketBootResult Result " + param);
        broadCast(CALLBACK_RESULT_BOOT, param);
    }

    @Override
    public void bootResult2Callback(CompanionUtilPacketBootResult2 param) {
        CompanionUtilLogUtil.i(TAG, "PacketBootResult2 Result " + param);
        broadCast(CALLBACK_RESULT_BOOT2, param);
    }

    @Override
    public void commentViewerStartResultCallback(CompanionUtilPacketCommentViewerStartResult param) {
        CompanionUtilLogUtil.i(TAG, "commentViewerStartResultCallback Result " + param);
        broadCast(CALLBACK_RESULT_COMMENT_VIEWER_START_RESULT, param);
    }

    @Override
    public void commentViewerNewCommentCallback(CompanionUtilPacketCommentViewerNewComment param) {
        CompanionUtilLogUtil.i(TAG, "commentViewerNewCommentCallback Result " + param);
        broadCast(CALLBACK_RESULT_COMMENT_VIEWER_NEW_COMMENT, param);
    }

    @Override
    public void commentViewerNewCommentHalfCallback(CompanionUtilPacketCommentViewerNewCommentHalf param) {
        CompanionUtilLogUtil.i(TAG, "commentViewerNewCommentHalfCallback Result " + param);
        broadCast(CALLBACK_RESULT_COMMENT_VIEWER_NEW_COMMENT_HALF, param);
    }

    @Override
    public void commentViewerEventCallback(CompanionUtilPacketCommentViewerEvent param) {
        CompanionUtilLogUtil.i(TAG, "commentViewerEventCallback Result " + param);
        broadCast(CALLBACK_RESULT_COMMENT_VIEWER_EVENT, param);
    }

    @Override
    public void standbyResultCallback(CompanionUtilPacketStandbyResult param) {
        CompanionUtilLogUtil.i(TAG, "standbyResultCallback Result " + param);
        broadCast(CALLBACK_RESULT_STANDBY, param);
        // Clients get the result first; only a request kept by STANDBY is then delivered -1 and
        // the session closed, while a plain standby leaves the session open.
        if (mServiceCommandStandby != null) {
            mServiceCommandStandby.deliver(-1);
            mServiceCommandStandby = null;
            serviceCommand(SERVICE_COMMAND_FORCE_CLOSE, null);
        }
    }

    @Override
    public void oskStartResultCallback(CompanionUtilPacketOSKStartResult param) {
        CompanionUtilLogUtil.i(TAG, "oskStartResultCallback Result " + param);
        broadCast(CALLBACK_RESULT_OSK_INIT_STRING, param);
    }

    @Override
    public void oskChangeStringsCallback(CompanionUtilPacketOSKChangeStrings param) {
        CompanionUtilLogUtil.i(TAG, "oskChangeStringsCallback Result " + param);
        broadCast(CALLBACK_RESULT_OSK_CHANGE_STRING, param);
    }

    @Override
    public void oskControlCallback(CompanionUtilPacketOSKControl param) {
        CompanionUtilLogUtil.i(TAG, "oskControlCallback Option [" + param.getOption() + "]");
        broadCast(CALLBACK_RESULT_OSK_CONTROL, param);
    }

    @Override
    public void httpdStatusCallback(CompanionUtilPacketHttpdStatus param) {
        CompanionUtilLogUtil.i(TAG, "httpdStatusCallback Result " + param);
        // The store is filled before the broadcast so clients that read it while handling the
        // result see the new values.
        mHttpdStatus.setStatus(param.getStatusHttpd());
        mHttpdStatus.setPort(param.getPort());
        mHttpdStatus.setOrientation(param.getOptionOrientation());
        mHttpdStatus.setSupportHostInformation(param.isSupportHostInformation());
        mHttpdStatus.setLanguage(param.getOptionLanguage());
        mHttpdStatus.setDateFormat(param.getOptionDateFormat());
        mHttpdStatus.setTimeFormat(param.getOptionTimeFormat());
        mHttpdStatus.setTimeZone(param.getOptionTimeZoneOffset());
        mHttpdStatus.setSummertime(param.getOptionSummertimeSetting());
        mHttpdStatus.setSupportZoom(param.isSupportZoom());
        broadCast(CALLBACK_RESULT_HTTPD_STATUS, param);
    }

    @Override
    public void screenStatusCallback(CompanionUtilPacketScreenStatus param) {
        CompanionUtilLogUtil.i(TAG, "screenStatusCallback Result " + param);
        // The status is stored before clients are told.
        mScreenStatus.setStatus(param.getStatus());
        broadCast(CALLBACK_RESULT_SCREEN_STATUS, param);
    }

    @Override
    public void serverStatusCallback(CompanionUtilPacketServerStatus param) {
        CompanionUtilLogUtil.i(TAG, "serverStatusCallback Result " + param);
        // Each flag is broadcast only when it changes. Example: on-air stored false and reported
        // true sends COMMENT_VIEWER_AIR with true; the same value again sends nothing.
        boolean isAirOld = mScreenStatus.isCommentViewerOnAir();
        boolean isAir = param.isCommentViewerOnAir();
        mScreenStatus.setCommentViewerOnAir(isAir);
        if (isAirOld != isAir) {
            broadCast(CALLBACK_RESULT_COMMENT_VIEWER_AIR, isAir);
        }
        // The OSK open flag follows the same rule, sending OSK_STATUS_UPDATED only on a change.
        boolean isOskOpenedOld = mOskStatus.isServerOskOpened();
        boolean isOskOpened = param.isOskOpened();
        mOskStatus.setServerOpened(isOskOpened);
        if (isOskOpenedOld != isOskOpened) {
            broadCast(CALLBACK_RESULT_OSK_STATUS_UPDATED, isOskOpened);
        }
    }

    @Override
    public void socketCloseCallback() {
        CompanionUtilLogUtil.i(TAG, "socketCloseCallback");
        //OSKオープン状態の場合クローズコールを通知
        if (mOskStatus.isServerOskOpened()) {
            broadCast(CALLBACK_RESULT_OSK_STATUS_UPDATED, false);
        }
        //キャッシュクリア
        mHttpdStatus.clear();
        mScreenStatus.clear();
        mOskStatus.clear();
        //アラームキャンセル
        cancelAlarm();
        //スタンバイコマンド初期化
        mServiceCommandStandby = null;
        // The socket-close result is sent last, after caches, alarms and the pending standby are
        // reset; mSession itself is left in place.
        broadCast(CALLBACK_RESULT_SOCKET_CLOSE, null);
    }

    /****************************************************************/
    /**
     * Wi-Fiの接続状態が変化したときに呼び出される.
     * @param isConnect true:接続 false:未接続
     */
    private void onWifiConnectedChanged(boolean isConnect) {
        // Nothing happens unless the state changed. Example: stored true and reported false
        // records false and force-closes; reported true again only records it.
        if (isConnect == mWifiConnected) {
            return;
        }
        mWifiConnected = isConnect;
        if (!mWifiConnected) { //WI-Fi切断
            CompanionUtilLogUtil.i(TAG, "Wifi Disconnected!!");
            serviceCommand(SERVICE_COMMAND_FORCE_CLOSE, null);
        }
    }

    //本体からのコマンド
    /**
     * サーバー追加検出コールバック
     */
    @Override
    public void addServer(CompanionUtilServerData param) {
        // Every found server goes to clients; when its GUID matches the target, the target is
        // replaced with a clone so later logins use fresh data.
        CompanionUtilLogUtil.d(TAG + ":addServer", param.toString());
        broadCast(CALLBACK_RESULT_ADD_SERVER, param);
        //ゲームコンパニオンのサーバー追跡
        if (mServerData != null
                && param.getGuid().equals(mServerData.getGuid())) {
            mServerData = param.clone();
        }
    }

    /**
     * サーバー削除コールバック
     */
    @Override
    public void deleteServer(CompanionUtilServerData param) {
        CompanionUtilLogUtil.d(TAG + ":deleteServer", param.toString());
        broadCast(CALLBACK_RESULT_DELETE_SERVER, param);
        //ゲームコンパニオンのサーバー追跡
        if (mServerData != null
                && mIsWakeup
                && param.getGuid().equals(mServerData.getGuid())) {
            //ログイン失敗
            broadCast(CALLBACK_RESULT_LOGIN,
                    new CompanionUtilPacketLoginResult(0x802, 0));
            mDiscovery.stopDiscovery();
            mWakeup.stopWakeup();
            mIsWakeup = false;
            mDiscovery.setSearchMode(CompanionUtilDiscovery.MODE_DISCOVERY);
        }
    }

    /**
     * サーバー状態変化コールバック
     */
    @Override
    public void changeServer(CompanionUtilServerData param) {
        CompanionUtilLogUtil.d(TAG + ":changeServer", param.toString());
        broadCast(CALLBACK_RESULT_CHANGE_SERVER, param);
        //ゲームコンパニオンのサーバー追跡
        if (mServerData != null && mIsWakeup
                && param.getGuid().equals(mServerData.getGuid())) {
            mDiscovery.stopDiscovery();
            mWakeup.stopWakeup();
            mIsWakeup = false;
            if (param.getStatus() == CompanionUtilDiscovery.STATUS_RUNNING) {
                mServerData = param.clone();
                if (mSession != null) {
                    mSession.stopSession();
                }
                //FunctionListなど行う場合は通常のログインをする。
                mSession = new CompanionUtilSession(
                        mServerData.getIpAddress(), mServerData.getPort());
                mSession.setCallback(this);
                startAlarm();
                mSession.startSession();
                mDiscovery.setSearchMode(CompanionUtilDiscovery.MODE_LAUNCH);
            }
        }
    }

    /**
     * Wi-FiのIPアドレスを取得する.
     * @return Wi-FiのIPアドレス,ブロードキャストアドレス
     */
    @Override
    public String getWifiIpAddress() {
        // Both this callback and AnonymousDiscoveryCallback use getWifiIp, so both discoveries see
        // the same addresses.
        return getWifiIp();
    }

    /**
     * Wi-FiのIPアドレス(,ブロードキャストアドレス)を取得する
     * @return IPアドレス,ブロードキャストアドレス
     */
    public String getWifiIp() {
        if (!CompanionUtilRuntimePermissionUtils.checkSelfPermission(this
                , android.Manifest.permission.ACCESS_WIFI_STATE)) {
            CompanionUtilLogUtil.w(TAG,
                    "no permission warning:android.Manifest.permission.ACCESS_WIFI_STATE");
            return null;
        }
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wm.getConnectionInfo();
        if (wifiInfo == null) {
            return null;
        }
        String ipAddress = intToIpString(wifiInfo.getIpAddress());
        DhcpInfo dhcpInfo = wm.getDhcpInfo();
        if (dhcpInfo == null) { //WifiInfoのみ
            return ipAddress;
        }
        // OR-ing the IP with the inverted netmask sets every host bit, which gives the subnet's
        // broadcast address.
        int broadcast = (wifiInfo.getIpAddress() | ~dhcpInfo.netmask);
        String broadCastAddress = intToIpString(broadcast);
        return ipAddress + "," + broadCastAddress;
    }

    /**
     * IPアドレス形式の文字列に変換する.
     * @param address 整数
     * @return IPアドレス形式の文字列
     */
    private String intToIpString(int address) {
        //int型をそのまま位置をずらした場合だと+の値が出るので0xffで丸める
        return String.format(Locale.ENGLISH,"%d.%d.%d.%d",
                (address & 0xff),
                (address >> 8 & 0xff),
                (address >> 16 & 0xff),
                (address >> 24 & 0xff));
    }

    /**
     * デバッグ設定を取得する
     * @return CompanionUtilDebugSetting、DEBUGビルド以外はnull
     */
    @Override
    public CompanionUtilDebugSetting loadDebugSettings() {
        // Non-debug builds return null; in debug builds missing keys default to false, an empty
        // string and true.
        CompanionUtilDebugSetting info = null;
        if (BuildConfig.DEBUG) {
            SharedPreferences sp = getSharedPreferences("debug_settings", MODE_PRIVATE);
            info = new CompanionUtilDebugSetting();
            info.setDebug(sp.getBoolean("enable_debug_settings_key", false));
            info.setApplicationVersion(sp.getString("apl_version_key", ""));
            info.setEncrypt(sp.getBoolean("enable_encrypt_key", true));
        }
        return info;
    }

    /**
     * アプリ表示・非表示設定
     * @param isForeground 表示中の場合true, 非表示の場合false
     */
    private void setAppForeground(boolean isForeground) {
        // The lock makes the polling task's write visible to the alarm receiver's read.
        synchronized (mSyncObject) {
            mIsAppForeground = isForeground;
        }
    }

    /**
     * アプリ表示・非表示判定
     * @return 表示中の場合true, 非表示の場合false
     */
    private boolean isAppForeground() {
        synchronized (mSyncObject) {
            return mIsAppForeground;
        }
    }

    /**
     * アプリ表示・非表示判定用タスククラス
     */
    private class ApplicationForegroundCheckTask extends AsyncTask<Void, String, String> {
        /**
         * Loop flag for doInBackground; setRunning(false) ends the loop after its current sleep.
         */
        private boolean mIsRunning = false;

        @Override
        protected String doInBackground(Void... params) {
            //デバッグコード
            CompanionUtilLogUtil.d(TAG, "doInBackground start");
            // Asks for a progress update every 10 s so the check runs on the main thread in
            // onProgressUpdate; the interrupt from cancel(true) is caught and logged, and the loop
            // then exits because the flag was cleared first.
            while (mIsRunning) {
                publishProgress("");
                try {
                    Thread.sleep(10000); //10秒
                } catch (Exception e) {
                    CompanionUtilLogUtil.e(TAG, e.getClass() + " : " + e.getCause());
                }
            }
            //デバッグコード
            CompanionUtilLogUtil.d(TAG, "doInBackground end");
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Records the latest check for the alarm receiver to read.
            setAppForeground(isApplicationActive());
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            //デバッグコード
            CompanionUtilLogUtil.d(TAG, "onPostExecute");
        }

        /**
         * 実行フラグ設定
         */
        public void setRunning(boolean isRunning) {
            mIsRunning = isRunning;
        }

        /**
         * アプリケーションが表示状態かどうかを判定する
         * @return 表示状態の場合true, それ以外はfalseが返る
         */
        private boolean isApplicationActive() {
            // Returns true only if a process named after this package has foreground importance; a
            // null process list or any exception also returns true, so the disconnect alarm does
            // not close the session when the state is unknown.
            CompanionUtilLogUtil.d(TAG, "isApplicationActive");
            try {
                ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> appProcesses =
                        am.getRunningAppProcesses();
                if (appProcesses == null) {
                    CompanionUtilLogUtil.w(TAG, "isApplicationActive:true[appProcesses is null]");
                    return true; // 分からない場合は表示中としておく(unbindしない)
                }

                String packageName = getPackageName();
                for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                    if (appProcess.processName.equals(packageName)) {
                        CompanionUtilLogUtil.d(TAG,
                                "isApplicationActive:true:importance = " + appProcess.importance);
                        if (appProcess.importance
                                == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                            CompanionUtilLogUtil.d(TAG, "isApplicationActive:true");
                            return true;
                        }
                    }
                }
                CompanionUtilLogUtil.d(TAG, "isApplicationActive:false");
            } catch (Exception e) {
                //例外処理
                CompanionUtilLogUtil.e(TAG, e.getClass() + " : " + e.getCause());
                CompanionUtilLogUtil.w(TAG, "isApplicationActive:true[unknown]");
                return true; // 分からない場合は表示中としておく(unbindしない)
            }
            return false;
        }
    }

    /**
     * 匿名ディスカバリのタイムアウトを監視するのとUI-Threadでの実行をするためのHandler
     */
    private static class MyHandler extends Handler {

        /**
         * A weak reference keeps queued timer messages from holding the service alive; a collected
         * service makes a message do nothing.
         */
        private final WeakReference<CompanionUtilSessionService> mService;

        public MyHandler(CompanionUtilSessionService service) {
            mService = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            CompanionUtilLogUtil.d(TAG, "what[" + msg.what + "]");
            CompanionUtilSessionService service = mService.get();
            if (service == null) {
                return;
            }
            // On timeout the anonymous discovery, if any, is stopped and the cached result is
            // broadcast; the same path sends the immediate failure result.
            if (msg.what == MSG_ANONYMOUS_DISCOVERY_TIMER) {
                //匿名ディスカバリ停止（開始失敗時は破棄済み）
                if (service.mAnonymousDiscovery != null) {
                    service.mAnonymousDiscovery.stopDiscovery();
                }
                //コールバック通知
                service.broadCast(CALLBACK_RESULT_ANONYMOUS_DISCOVERY
                        , service.mAnonymousDiscoveryResult);
            }
        }
    }

    /**
     * 匿名ディスカバリのコールバック
     */
    class AnonymousDiscoveryCallback
            implements ICompanionUtilDiscoveryCallback {
        @Override
        public void addServer(CompanionUtilServerData param) {
            CompanionUtilLogUtil.d(TAG, "Anonymous:addServer");
            // Updates go into the cached result instead of to clients, who see them only when the
            // timer broadcasts it.
            mAnonymousDiscoveryResult.addServer(param);
        }

        @Override
        public void deleteServer(CompanionUtilServerData param) {
            CompanionUtilLogUtil.d(TAG, "Anonymous:deleteServer");
            mAnonymousDiscoveryResult.deleteServer(param);
        }

        @Override
        public void changeServer(CompanionUtilServerData param) {
            CompanionUtilLogUtil.d(TAG, "Anonymous:changeServer");
            mAnonymousDiscoveryResult.changeServer(param);
        }

        @Override
        public String getWifiIpAddress() {
            // Uses the same address lookup as the normal discovery callback.
            return getWifiIp();
        }
    }
    /***************************************************************************/
    //サービス取得用のバインダークラス
    public class SessionServiceBinder extends Binder {
        /**
         * Returns this service itself, so a client bound in the same package calls serviceCommand
         * and registerCallback directly.
         */
        ICompanionUtilSessionService getService() {
            return CompanionUtilSessionService.this;
        }
    }
}
