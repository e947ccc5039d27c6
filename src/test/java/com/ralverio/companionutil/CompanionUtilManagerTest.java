/*
 * Robolectric tests of CompanionUtilManager jobs run from a plain host activity. setUp binds the
 * session service and builds a manager with a request-code offset. Results come back by three
 * paths: an activity started for result, replayed through CompanionUtilDummyActivity into
 * getResult; listener callbacks collected in a list; and handler messages copied into another
 * list. tearDown clears the stored initial info so the shared store does not carry into the next
 * test.
 */
package com.ralverio.companionutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/** Manager jobs: bind/unbind, initial info, getResult and notifications, run from a host activity. */
@RunWith(RobolectricTestRunner.class)
public class CompanionUtilManagerTest {
    /**
     * Added to every request code the manager starts, so REQUEST_BIND_SERVICE arrives as 0x1000
     * plus its own value, as resultOfDummy checks.
     */
    private static final int OFFSET = 0x1000;

    private Activity host;
    private CompanionUtilManager manager;
    private CompanionUtilSessionService service;
    /**
     * Copies are stored because the looper recycles each Message once handleMessage returns.
     */
    private final ArrayList<Message> messages = new ArrayList<>();
    private final ArrayList<Integer> callbacks = new ArrayList<>();
    private final ICompanionUtilManagerOnCallbackListener listener = new ICompanionUtilManagerOnCallbackListener() {
        @Override
        public void onCallback(int result) {
            callbacks.add(result);
        }
    };
    /**
     * On the main looper, so messages arrive only when the test idles it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            messages.add(Message.obtain(msg));
        }
    };

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // The service is bound before the manager exists, so the manager's bindService finds it.
        service = ConsoleJobsTest.bindSessionService(app).get();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        manager = new CompanionUtilManager(OFFSET);
    }

    @After
    public void tearDown() {
        // The initial info store is shared across tests and would otherwise make setInitialInfo
        // fail in the next one.
        CompanionUtilStoreInitialInfo.getInstance().clear();
    }

    /** Runs the result screen the manager started and hands its result to getResult. */
    private Object resultOfDummy(int request) {
        // Takes the next activity the host started for a result, which is the manager's result
        // screen.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(OFFSET + request, started.requestCode);
        Activity dummy = Robolectric.buildActivity(CompanionUtilDummyActivity.class, started.intent).setup().get();
        // Runs 600 ms of main-looper time, enough for the dummy screen to finish, as the next line
        // asserts.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertTrue(dummy.isFinishing());
        return manager.getResult(started.requestCode, shadowOf(dummy).getResultCode(), shadowOf(dummy).getResultIntent());
    }

    @Test
    public void bindServiceReportsThroughDummyActivityAndCallback() {
        manager.bindService(host, handler);
        ShadowLooper.idleMainLooper();
        // The bind result is -1, the same value as Activity.RESULT_OK, and nobody is signed in
        // yet.
        assertEquals(-1, resultOfDummy(CompanionUtilManager.REQUEST_BIND_SERVICE));
        assertFalse(manager.isSignin());

        // bound already: the callback form reports success at once
        manager.bindService(host, handler, listener);
        // Binding again while bound still reaches the listener, with -1.
        ShadowLooper.idleMainLooper();
        assertEquals(1, callbacks.size());
        assertEquals(-1, (int) callbacks.get(0));
    }

    @Test
    public void bindServiceWithCallbackReportsOnConnection() {
        manager.bindService(host, handler, listener);
        // The callback does not fire inside bindService, only once the looper runs.
        assertTrue(callbacks.isEmpty());
        ShadowLooper.idleMainLooper();
        assertEquals(1, callbacks.size());
        assertEquals(-1, (int) callbacks.get(0));
    }

    @Test
    public void unbindServiceEndsTheBinding() {
        manager.bindService(host, handler, listener);
        ShadowLooper.idleMainLooper();
        // The form without a listener reports through the dummy screen. After it, calls needing
        // the binding throw CompanionUtilException.
        manager.unbindService();
        assertEquals(-1, resultOfDummy(CompanionUtilManager.REQUEST_UNBIND_SERVICE));
        try {
            manager.isSignin();
            fail("unbound manager must throw");
        } catch (CompanionUtilException expected) {
        }

        manager.bindService(host, handler, listener);
        ShadowLooper.idleMainLooper();
        // The listener form reports -1. A second unbind with nothing bound throws instead of
        // reporting.
        manager.unbindService(listener);
        ShadowLooper.idleMainLooper();
        assertEquals(-1, (int) callbacks.get(callbacks.size() - 1));
        try {
            manager.unbindService(listener);
            fail("second unbind must throw");
        } catch (CompanionUtilException expected) {
        }
    }

    @Test
    public void setInitialInfoStoresCloneOnceAndGatesTheJobs() throws Exception {
        manager.bindService(host, handler, listener);
        ShadowLooper.idleMainLooper();
        ArrayList<String> titles = new ArrayList<>();
        titles.add("TITLE0001");
        // Before any initial info is set, sign-in, discovery and starting a game all throw with
        // error code 2.
        assertInitialInfoError(2, () -> manager.signin());
        assertInitialInfoError(2, () -> manager.startDiscovery(null));
        assertInitialInfoError(2, () -> manager.connectAndStartGame(titles));

        CompanionUtilInitialInfo info = new CompanionUtilInitialInfo();
        info.setClientId("client");
        info.setServer(CompanionUtilInitialInfo.SERVER_ENVIRONMENT_DEVELOPMENT);
        manager.setInitialInfo(info);
        // Changing the caller's object afterwards leaves the stored client id as "client", so the
        // store keeps its own copy.
        info.setClientId("changed");
        CompanionUtilStoreInitialInfo store = CompanionUtilStoreInitialInfo.getInstance();
        assertEquals("client", store.getClientId());
        assertEquals(CompanionUtilInitialInfo.SERVER_ENVIRONMENT_DEVELOPMENT, store.getServer());
        CompanionUtilStoreApplicationInfo app = CompanionUtilStoreApplicationInfo.getInstance();
        assertEquals(3585, app.getInfo());
        assertEquals(host.getPackageName(), app.getPackageName());
        // A second setInitialInfo throws with code 1, so initial info is set only once.
        assertInitialInfoError(1, () -> manager.setInitialInfo(new CompanionUtilInitialInfo()));

        CompanionUtilAuthorizationCustomParams params = new CompanionUtilAuthorizationCustomParams();
        manager.setCustomParams(params);
        // Custom params are kept by reference, unlike the initial info.
        assertSame(params, store.getCustomParams());
    }

    /**
     * Fails the test when no exception is thrown; any other exception type propagates out of the
     * test.
     */
    private static void assertInitialInfoError(int code, Runnable call) {
        try {
            call.run();
            fail("expected CompanionUtilInitialInfoException");
        } catch (CompanionUtilInitialInfoException e) {
            assertEquals(code, e.getErrorCode());
        }
    }

    @Test
    public void getResultMapsEachRequest() {
        // With no result intent, each request still yields a typed default, such as address
        // "unknown" and port 100 for the game connection, and error 100 for the others.
        CompanionUtilServerData server = (CompanionUtilServerData) manager.getResult(
                OFFSET + CompanionUtilManager.REQUEST_CONNECT_AND_START_GAME, 0, null);
        assertEquals("unknown", server.getIpAddress());
        assertEquals(100, server.getPort());
        assertEquals(100, ((CompanionUtilRemoteOskData) manager.getResult(
                OFFSET + CompanionUtilManager.REQUEST_OPEN_REMOTE_OSK, 0, null)).getError());
        assertEquals(100, ((CompanionUtilSigninData) manager.getResult(
                OFFSET + CompanionUtilManager.REQUEST_SIGNIN_TRANSPARENT, 0, null)).getError());
        assertEquals(100, ((CompanionUtilAuthorizationCodeData) manager.getResult(
                OFFSET + CompanionUtilManager.REQUEST_AUTHORIZE, 0, null)).getError());
        // Disconnect hands back the result code as it is, while binding maps the code 250 to 100.
        assertEquals(2, manager.getResult(OFFSET + CompanionUtilManager.REQUEST_DISCONNECT, 2, null));
        assertEquals(100, manager.getResult(OFFSET + CompanionUtilManager.REQUEST_BIND_SERVICE, 250, null));

        // a result the screens send back is handed on as it is
        CompanionUtilSigninData signin = new CompanionUtilSigninData();
        signin.setError(3);
        // With data, getResult returns the SigninData extra and keeps its error of 3.
        Intent data = new Intent().putExtra("SigninData", signin);
        CompanionUtilSigninData back = (CompanionUtilSigninData) manager.getResult(
                OFFSET + CompanionUtilManager.REQUEST_SIGNIN, 3, data);
        assertEquals(3, back.getError());
    }

    @Test
    public void serviceNotificationsReachTheHostHandler() throws Exception {
        manager.bindService(host, handler, listener);
        ShadowLooper.idleMainLooper();
        // A closed socket reaches the host as NOTIFY_NETWORK_DISCONNECT, the first message checked
        // below.
        service.socketCloseCallback();
        // no Wi-Fi: the anonymous discovery reports its failure as a result
        service.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_START_ANONYMOUS_DISCOVERY, null);
        ShadowLooper.idleMainLooper();
        // the console reports its keyboard open
        ByteBuffer frame = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(12).putInt(18).putInt(2);
        service.serverStatusCallback(new CompanionUtilPacketServerStatus(frame));
        ShadowLooper.idleMainLooper();
        assertTrue(manager.isOskOpened());
        // The messages keep the order of the three events, disconnect, discovery and keyboard, and
        // there are exactly three.
        assertEquals(CompanionUtilManager.NOTIFY_NETWORK_DISCONNECT, messages.get(0).what);
        assertEquals(CompanionUtilManager.NOTIFY_DISCOVERY, messages.get(1).what);
        CompanionUtilDiscoveryResult result = (CompanionUtilDiscoveryResult) messages.get(1).obj;
        assertEquals(3, result.getError());
        // The failed discovery carries error 3, reason 1 and an empty server list.
        assertEquals(1, result.getReason());
        assertTrue(result.getServerList().isEmpty());
        assertEquals(CompanionUtilManager.NOTIFY_OSK_UPDATED, messages.get(2).what);
        assertEquals(3, messages.size());
    }

    @Test
    public void adjustImageViewScalesASizeGivenAsADimensionResource() {
        manager.bindService(host, handler, listener); // sets up the adjust ratio
        ShadowLooper.idleMainLooper();
        // The height is given as a dimension resource, the case the view scales.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.layout_height, "@android:dimen/app_icon_size").build();
        CompanionUtilAdjustImageView view = new CompanionUtilAdjustImageView(host, attrs);
        LinearLayout parent = new LinearLayout(host);
        // The 1-pixel height given here is expected to be replaced by the scaled resource height.
        parent.addView(view, new LinearLayout.LayoutParams(1, 1));
        host.setContentView(parent);
        ShadowLooper.idleMainLooper();
        float height = host.getResources().getDimension(android.R.dimen.app_icon_size);
        // The expected height is the resource size times the ratio, truncated to int by the cast.
        assertEquals((int) (height * CompanionUtilAdjustRatio.getInstance().getRatio()), view.getLayoutParams().height);
    }
}
