/*
 * Shows the servers a bound session service discovers and hands the one the user picks back to the
 * calling activity. onCreate binds the service; once connected, and only if the network is up, the
 * activity registers itself as the service callback and restarts discovery. Service results reach
 * onResultReady, which posts them to a handler that adds, removes or redraws entries in the
 * adapter over mList. Every exit through the back key, the toolbar, a list tap or the network
 * error dialog puts a "ServerData" extra into the result before finishing. onStart and onStop
 * restart and stop discovery, and the callback and binding are released in onPause when finishing
 * or else in onDestroy.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Implements the session service callback so the service can push server list changes to this
 * screen.
 */
public class CompanionUtilDiscoveryActivity extends CompanionUtilBaseActivity
    implements ICompanionUtilSessionServiceCallback {

    private final static String TAG = "CompanionUtilDiscoveryActivity";
    /**
     * Message codes that onResultReady posts and the handler switches on, one per list change.
     */
    private static final int MSG_ADD_SERVER = 0;
    private static final int MSG_DELETE_SERVER = 1;
    private static final int MSG_CHANGE_SERVER = 2;

    /**
     * Set only while connected and not yet released, so every use is guarded by a null check.
     */
    private ICompanionUtilSessionService mSessionServiceIf = null;
    /**
     * Tracked apart from mSessionServiceIf because the binding can exist while that reference is
     * null, for example when the network was down at connect time, and it still has to be unbound.
     */
    private boolean mIsBound = false;
    /**
     * Backing list shared with mAdapter; adapter add, remove and clear change it directly.
     */
    private ArrayList<CompanionUtilServerData> mList = null;
    private CompanionUtilServerListAdapter mAdapter = null;
    private AlertDialog mAlertDialog = null;
    private CompanionUtilDiscoveryHandler mHandler;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            // Without a network the callback is never registered and the dialog ends the screen;
            // the binding stays and is released in onDestroy.
            if (CompanionUtilManager.isNetworkConnected(CompanionUtilDiscoveryActivity.this)) {
                CompanionUtilLogUtil.d(TAG, "onServiceConnected");

                mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder) service)
                    .getService();
                if (mSessionServiceIf == null) {
                    CompanionUtilLogUtil.e(TAG, "getService() is failed");
                    return;
                }

                mSessionServiceIf.registerCallback(CompanionUtilDiscoveryActivity.this);

                // Stop is sent before start, the same stop-then-start order onStart uses.
                mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_STOP_DISCOVERY, null);

                // start discover servers
                String[] params = mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_START_DISCOVERY, null);
                // Only a non-null result whose first element is "false" counts as failure; a null
                // result is taken as success. The callback is dropped, but mSessionServiceIf stays
                // set, so later lifecycle methods still send commands.
                if (params != null && params[0].equals("false")) {
                    // Error handling
                    mSessionServiceIf.unregisterCallback(CompanionUtilDiscoveryActivity.this);
                    showNetworkErrorDialog();
                }
            } else {
                showNetworkErrorDialog();
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");
            // mIsBound is left true here, so onDestroy still calls unbindService.
            if (mSessionServiceIf != null) {
                mSessionServiceIf.unregisterCallback(CompanionUtilDiscoveryActivity.this);
                mSessionServiceIf = null;
            }
        }
    };


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStatusBarColor();

        // start service
        Intent service = new Intent(this, CompanionUtilSessionService.class);
        // The flag is set at once because the binding must be released even if the connection
        // never completes.
        bindService(service, mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;

        // Created on the main thread in onCreate, so queued messages are handled on that thread.
        mHandler = new CompanionUtilDiscoveryHandler(this);

        // Must come before setContentView in updateView; Android rejects window features requested
        // after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Created before updateView because the adapter wraps this list.
        mList = new ArrayList<CompanionUtilServerData>();

        updateView();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        CompanionUtilLogUtil.d(TAG, "onConfigurationChanged");
    }

    private void updateView() {
        setContentView(R_layout("companionutil_layout_activity_discovery"));

        Toolbar toolbar = (Toolbar)findViewById(R_id("com_ralverio_companionutil_toolbar"));
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // Toolbar navigation takes the same exit as the back key.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onButtonCancelClick(null);
                }
            });
        }

        mAdapter = new CompanionUtilServerListAdapter(this, R_layout("companionutil_layout_column"), mList);
        final ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemClick((ListView) parent, view, position, id);
            }
        });
        // The empty element is shown whenever mList has no entries.
        listView.setEmptyView(findViewById(R.id.emptyElement));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only released when finishing; a pause with the activity staying alive keeps the binding.
        // Clearing mIsBound here stops onDestroy from unbinding a second time.
        if (this.isFinishing() && mSessionServiceIf != null) {
            // Stop being callback session service
            mSessionServiceIf.unregisterCallback(this);

            // Disconnect to service
            unbindService(mConnection);
            mIsBound = false;
            mSessionServiceIf = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Discovery stops whenever the screen leaves view; onStart restarts it.
        if (mSessionServiceIf != null) {
            // stop discover servers
            mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_STOP_DISCOVERY, null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // On the first start the asynchronous bind has not connected yet, so this is skipped and
        // onServiceConnected starts discovery instead.
        if (mSessionServiceIf != null) {
            // remove server list
            mAdapter.clear();

            // stop discover servers
            mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_STOP_DISCOVERY, null);

            // start discover servers
            mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_START_DISCOVERY, null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CompanionUtilLogUtil.d(TAG, "onDestroy");

        // Pending list updates are dropped so none runs after destruction; the handler also checks
        // its weak reference and isFinishing.
        mHandler.removeMessages(MSG_ADD_SERVER);
        mHandler.removeMessages(MSG_CHANGE_SERVER);
        mHandler.removeMessages(MSG_DELETE_SERVER);

        // Both are cleared when released, so a service already released in onPause is not
        // unbound twice, and a binding without a service reference is still released.
        if (mSessionServiceIf != null) {
            // Stop callback session service
            mSessionServiceIf.unregisterCallback(this);
            mSessionServiceIf = null;
        }
        if (mIsBound) {
            // Disconnect service
            unbindService(mConnection);
            mIsBound = false;
        }
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // Consuming the back key's down event keeps the default back handling, which would finish
        // without setting a result, from running.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    onButtonCancelClick(null);
                    return true;
                default:
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    private void onButtonCancelClick(final View v) {
        // Cancel still reports RESULT_OK; it differs from a selection only by empty server data
        // with error 0, where a picked server carries error -1.
        CompanionUtilServerData data = new CompanionUtilServerData("", "", "", 0);
        data.setError(0);
        data.setDetailError(0);

        CompanionUtilLogUtil.d(TAG, String.format(Locale.ENGLISH,
            "onButtonCancelClick: %s", data.getName()));

        Intent ret = new Intent();
        ret.putExtra("ServerData", data);
        setResult(RESULT_OK, ret);
        if (mSessionServiceIf != null) {
            // stop discover servers
            mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_STOP_DISCOVERY, null);
        }
        finish();
    }

    private void onListItemClick(final ListView listView, final View view, final int position, final long id) {
        // The item is the same object held in mList, so setting its error values also changes the
        // list entry before it goes into the intent.
        CompanionUtilServerData data = (CompanionUtilServerData) listView.getItemAtPosition(position);
        data.setError(-1);
        data.setDetailError(0);
        CompanionUtilLogUtil.i(TAG, String.format(Locale.ENGLISH,
            "onListItemClick: %s", data.getName()));

        Intent ret = new Intent();
        ret.putExtra("ServerData", data);
        setResult(RESULT_OK, ret);
        finish();
    }

    private void showNetworkErrorDialog() {
        // Any earlier dialog is closed first so mAlertDialog refers to at most one dialog.
        dismissAlertDialog();

        String strMessage = getResources().getString(
            R_string("com_ralverio_companionutil_msg_error_network_connection"));

        AlertDialog.Builder builder = new AlertDialog.Builder(
            this, R.style.CompanionUtil_Theme_DialogAlert);
        builder.setMessage(strMessage);
        // Pressing OK and cancelling the dialog both finish with result code 3 and the same error
        // values.
        builder.setPositiveButton(
            getResources().getString(R_string("com_ralverio_companionutil_msg_ok")),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissAlertDialog();

                    CompanionUtilServerData data = new CompanionUtilServerData("", "", "", 0);
                    data.setError(3);
                    data.setDetailError(-2131228671);

                    Intent ret = new Intent();
                    ret.putExtra("ServerData", data);
                    setResult(3, ret);
                    finish();
                }
            });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismissAlertDialog();

                CompanionUtilServerData data = new CompanionUtilServerData("", "", "", 0);
                data.setError(3);
                data.setDetailError(-2131228671);

                Intent ret = new Intent();
                ret.putExtra("ServerData", data);
                setResult(3, ret);
                finish();
            }
        });

        // No dialog is shown on a finishing activity; mAlertDialog then stays null.
        if (!this.isFinishing()) {
            mAlertDialog = builder.show();
        }
    }

    private void dismissAlertDialog() {
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    //
    // Interface definition for callbacks to Activities
    //
    // /////////////////////////////////////////////////////////////////////////

    @Override
    public void onResultReady(final int cmd, final Object result) {
        // List changes are handed to mHandler instead of touching the adapter here, so they run on
        // the handler's thread; the account-updated case finishes without calling setResult.
        CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + cmd + "]");
        switch (cmd) {
            case CompanionUtilSessionService.CALLBACK_RESULT_ADD_SERVER:
                mHandler.sendMessage(Message.obtain(mHandler, MSG_ADD_SERVER, result));
                break;
            case CompanionUtilSessionService.CALLBACK_RESULT_DELETE_SERVER:
                mHandler.sendMessage(Message.obtain(mHandler, MSG_DELETE_SERVER, result));
                break;
            case CompanionUtilSessionService.CALLBACK_RESULT_CHANGE_SERVER:
                mHandler.sendMessage(Message.obtain(mHandler, MSG_CHANGE_SERVER, result));
                break;
            case CompanionUtilSessionService.CALLBACK_RESULT_SIGNIN_ACCOUNT_UPDATED:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Static and holding the activity weakly, so queued messages do not keep a destroyed activity
     * reachable.
     */
    private static class CompanionUtilDiscoveryHandler extends Handler {
        private final WeakReference<CompanionUtilDiscoveryActivity> mActivity;

        public CompanionUtilDiscoveryHandler(final CompanionUtilDiscoveryActivity activity) {
            mActivity = new WeakReference<CompanionUtilDiscoveryActivity>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            CompanionUtilDiscoveryActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }

            // Updates are ignored once the activity is finishing, for example right after a list
            // tap.
            if (activity.isFinishing()) {
                return;
            }

            switch (msg.what) {
                case MSG_ADD_SERVER:
                    activity.mAdapter.add((CompanionUtilServerData)msg.obj);
                    break;
                case MSG_DELETE_SERVER:
                    activity.mAdapter.remove((CompanionUtilServerData)msg.obj);
                    break;
                case MSG_CHANGE_SERVER:
                    // Only redraws from mList; no entry is replaced here.
                    activity.mAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };
}
