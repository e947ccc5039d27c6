/*
 * Binds the companion library's service, then has it connect to a console and start the title from
 * the resources, with the client id and secret as initial info. Each library step comes back
 * through onActivityResult with an offset request code, and the next step starts only after the
 * previous one succeeds. Once the console's address is known, a GameSession exchanges packets with
 * the game. Incoming packets reach onGameMessage through GameHandler, and the send and disconnect
 * buttons use the same session.
 */
package com.lanlanix.sample.companionutil.simple;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanlanix.ericapairing.R;
import com.ralverio.companionutil.CompanionUtilInitialInfo;
import com.ralverio.companionutil.CompanionUtilManager;
import com.ralverio.companionutil.CompanionUtilResult;
import com.ralverio.companionutil.CompanionUtilServerData;

import java.util.ArrayList;

/**
 * Has the companion library connect to a console and start the game there, then plays a session
 * with the started game: shows what the game sends and sends the chosen shape and colour.
 */
public class GameDiscovery extends Activity {

    /** Added to the library's request codes. */
    private static final int REQUEST_OFFSET = 0x1000;

    /**
     * Request codes come back as REQUEST_OFFSET plus the library's constant, which
     * onActivityResult compares against.
     */
    private final CompanionUtilManager mManager = new CompanionUtilManager(REQUEST_OFFSET);
    private GameSession mSession;
    private TextView mStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sample_layout_game_discovery);
        mStatus = (TextView) findViewById(R.id.sample_status);
        // First step; its result arrives under REQUEST_BIND_SERVICE in onActivityResult.
        mManager.bindService(this, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result's type depends on the request: an Integer for binding, server data for
        // connect-and-start.
        Object result = mManager.getResult(requestCode, resultCode, data);
        // A bind that is not OK starts nothing further.
        if (requestCode == REQUEST_OFFSET + CompanionUtilManager.REQUEST_BIND_SERVICE
                && (Integer) result == CompanionUtilResult.RESULT_OK) {
            CompanionUtilInitialInfo info = new CompanionUtilInitialInfo();
            info.setClientId(getString(R.string.sample_client_id));
            info.setClientSecret(getString(R.string.sample_client_secret));
            // Initial info must be set before connectAndStartGame.
            mManager.setInitialInfo(info);
            ArrayList<String> titleIds = new ArrayList<String>();
            titleIds.add(getString(R.string.sample_title_id));
            mManager.connectAndStartGame(titleIds);
        } else if (requestCode == REQUEST_OFFSET + CompanionUtilManager.REQUEST_CONNECT_AND_START_GAME) {
            CompanionUtilServerData server = (CompanionUtilServerData) result;
            // On error no session is made and the buttons are left as they were.
            if (server.getError() != CompanionUtilResult.RESULT_OK) {
                show(getString(R.string.sample_msg_console_error, server.getError(), server.getDetailError()));
                return;
            }
            show(getString(R.string.sample_msg_console, server.getName(), server.getIpAddress()));
            // Connects to the console's address; replies arrive through GameHandler.
            mSession = new GameSession(server.getIpAddress(), new GameHandler(this));
            mSession.connect();
            // Enabled here, after mSession exists; onSend and onDisconnect use it without a null
            // check.
            findViewById(R.id.sample_send).setEnabled(true);
            findViewById(R.id.sample_disconnect).setEnabled(true);
        }
    }

    @Override
    protected void onDestroy() {
        // There is no session if the console step never succeeded.
        if (mSession != null) {
            mSession.disconnect();
        }
        mManager.unbindService(null);
        super.onDestroy();
    }

    public void onSend(View view) {
        // Shape is the spinner position, so the third entry sends 2.
        int shape = ((Spinner) findViewById(R.id.sample_shape)).getSelectedItemPosition();
        // The colour entry must be a string Color.parseColor accepts, such as #RRGGBB or a colour
        // name.
        String color = (String) ((Spinner) findViewById(R.id.sample_color)).getSelectedItem();
        mSession.send(new PacketCSCustomize(shape, Color.parseColor(color)));
    }

    public void onDisconnect(View view) {
        mSession.disconnect();
    }

    private void show(String text) {
        mStatus.append(text + "\n");
    }

    private void onGameMessage(Message msg) {
        // msg.what picks the packet type and msg.obj holds the packet; other ids are ignored.
        switch (msg.what) {
        case Packet.ID_SC_CONNECT_DONE: {
            PacketSCConnectDone done = (PacketSCConnectDone) msg.obj;
            // A connect-done that is not OK or whose version is too old is not a connection.
            if (done.getResult() == Packet.ID_RESULT_OK
                    && done.checkEnableVersion(GameSession.VERSION_MAJOR, GameSession.VERSION_MINOR)) {
                show(getString(R.string.sample_msg_connected, done.getMajorVersion(), done.getMinorVersion()));
            } else {
                show(getString(R.string.sample_msg_refused, done.getResult(), done.getMajorVersion(), done.getMinorVersion()));
                // Ends the session right after showing the refusal.
                mSession.disconnect();
            }
            break;
        }
        case Packet.ID_SC_UPDATE_USER_INFO: {
            PacketSCUpdateUserInfo info = (PacketSCUpdateUserInfo) msg.obj;
            show(getString(R.string.sample_msg_user_info, info.getUserName(), info.getObjectShape(), info.getObjectColor()));
            break;
        }
        case Packet.ID_SC_ERROR_RESULT: {
            PacketSCErrorResult error = (PacketSCErrorResult) msg.obj;
            show(getString(R.string.sample_msg_error_result, error.getResult(), error.getRequestId()));
            break;
        }
        case Packet.ID_SC_DISCONNECT:
            show(getString(R.string.sample_msg_disconnected));
            break;
        }
    }

    /**
     * Static, so the handler reaches the activity only through mActivity; messages are dropped
     * once mActivity.get() returns null.
     */
    private static class GameHandler extends ReceiveHandler {
        GameHandler(Activity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            GameDiscovery activity = (GameDiscovery) mActivity.get();
            if (activity != null) {
                activity.onGameMessage(msg);
            }
        }
    }
}
