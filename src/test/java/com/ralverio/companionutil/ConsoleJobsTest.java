package com.ralverio.companionutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import com.ralverio.companionutil.web.CompanionUtilAccount;
import com.ralverio.companionutil.web.CompanionUtilOAuthToken;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.console.ConsoleStandIn;

/** Console jobs, from a host activity through the manager, against the console stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConsoleJobsTest {
    /**
     * Added by the manager to request codes; managerResult adds it back when calling getResult.
     */
    private static final int OFFSET = 0x2000;
    /**
     * A single title id; connectAndStartGameRefusesABadTitleIdList shows that an empty list and an
     * 11-item list are refused.
     */
    private static final ArrayList<String> TITLES = new ArrayList<>(Arrays.asList("ABCD12345_00"));

    private ConsoleStandIn console;
    private CompanionUtilSessionService service;
    private Activity host;
    private CompanionUtilManager manager;
    /**
     * Filled on the main looper; Message.obtain copies each message, because the looper recycles
     * the original after handleMessage returns.
     */
    private final ArrayList<Message> messages = new ArrayList<>();
    /**
     * Results passed to the listener; setUp waits for the first one before going on.
     */
    private final ArrayList<Integer> callbacks = new ArrayList<>();
    private final ICompanionUtilManagerOnCallbackListener listener = result -> callbacks.add(result);

    /** The Wi-Fi address the session service reads is loopback, so discovery searches 127.0.0.1 only. */
    public static void loopbackWifi(Context context) throws Exception {
        // Grants Wi-Fi state access so that the service can read the shadowed connection and DHCP
        // info.
        shadowOf((Application) context.getApplicationContext()).grantPermissions(
                android.Manifest.permission.ACCESS_WIFI_STATE);
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        // -1 sets every netmask bit, so ~netmask is 0 and the broadcast address collapses to the
        // console's loopback address.
        dhcp.netmask = -1; // broadcast = address | ~netmask = 127.0.0.1
        shadowOf(wifi).setDhcpInfo(dhcp);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports the active network as connected Wi-Fi.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The test's service binding: the real service's own binder is handed to bindService. */
    public static ServiceController<CompanionUtilSessionService> bindSessionService(Application app) {
        Intent bind = new Intent(app, CompanionUtilSessionService.class);
        ServiceController<CompanionUtilSessionService> service =
                Robolectric.buildService(CompanionUtilSessionService.class, bind).create();
        // Robolectric returns this binder to any bindService for the component, so the manager and
        // the test's direct serviceCommand calls reach one service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CompanionUtilSessionService.class), service.get().onBind(bind));
        return service;
    }

    @Before
    public void setUp() throws Exception {
        // frames wait for the clock, so the screens' endless progress animations let the looper idle
        ShadowChoreographer.setPaused(true);
        Application app = RuntimeEnvironment.getApplication();
        loopbackWifi(app);
        console = new ConsoleStandIn("Console-A").start();
        service = bindSessionService(app).get();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        manager = new CompanionUtilManager(OFFSET);
        // Messages are handled on the main looper, so they arrive only while waitFor or the test
        // idles it.
        manager.bindService(host, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(Message.obtain(msg));
            }
        }, listener);
        // Binding is asynchronous; the first listener callback marks it done before the stores are
        // filled and jobs start.
        waitFor("the service bound", () -> !callbacks.isEmpty());
        CompanionUtilInitialInfo info = new CompanionUtilInitialInfo();
        info.setClientId("client");
        manager.setInitialInfo(info);
        // started behind sign-in: a token and an account are in the stores
        CompanionUtilOAuthToken token = new CompanionUtilOAuthToken();
        token.accessToken = "token";
        CompanionUtilStoreToken.getInstance().setToken(token);
        CompanionUtilAccount account = new CompanionUtilAccount();
        account.accountId = "1000";
        account.mAccountId = "account-a";
        CompanionUtilStoreAccount.getInstance().setAccount(account);
    }

    @After
    public void tearDown() throws Exception {
        // The console is closed first, then the service gets commands 28, 22 and 5 with no
        // parameters before the stores are cleared.
        console.close();
        service.serviceCommand(28, null);
        service.serviceCommand(22, null);
        service.serviceCommand(5, null);
        CompanionUtilStoreInitialInfo.getInstance().clear();
        CompanionUtilStoreToken.getInstance().clear();
        CompanionUtilStoreAccount.getInstance().clear();
    }

    /** Runs the main looper along with real time (twice as fast) until the condition holds. */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of idling, checking, sleeping 10 ms and advancing the looper clock 20
        // ms. Delayed posts therefore run at twice real speed, and the wait gives up after about
        // 10 s of real time.
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        fail("timed out waiting for " + what);
    }

    /** Starts the next screen started for result (Robolectric records them for the whole app, in order). */
    private Activity next() throws InterruptedException {
        // Peeks rather than takes while waiting, then takes the request, so each call consumes
        // exactly one recorded screen in start order.
        waitFor("a screen to start", () -> shadowOf(host).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(activityClass(intent), intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A missing activity class fails the test instead of being declared as a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    /** Hands the child's result to the parent, as the system does when the child finishes. */
    private static void deliver(Activity parent, Activity child) throws InterruptedException {
        waitFor(child + " to finish", child::isFinishing);
        // Robolectric matches the child's starting intent to the request the parent recorded, so
        // the parent's onActivityResult receives the child's code and data.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    private Object managerResult(Activity dummy, int request) throws InterruptedException {
        waitFor("the result screen to finish", dummy::isFinishing);
        // The request code must be OFFSET plus the job's constant, matching what the manager
        // started the result screen with.
        return manager.getResult(OFFSET + request, shadowOf(dummy).getResultCode(), shadowOf(dummy).getResultIntent());
    }

    private static View view(Activity a, String name) {
        // Looks views up by resource name at run time, so ids that are not in the test's R class
        // can be used.
        return a.findViewById(a.getResources().getIdentifier(name, "id", a.getPackageName()));
    }

    private static EditText edit(Activity a, String name) {
        return (EditText) view(a, name);
    }

    /** Presses a button of the dialog now showing. */
    private static void press(int button) throws InterruptedException {
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Clicks the given view in the dialog: android.R.id.button1 for the positive button, or
        // the dialog's own button id.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void enterPin(Activity pin, String code) throws InterruptedException {
        String name = "com_ralverio_companionutil_id_pincode_edit_text";
        // Waits until the field exists and is enabled before typing the PIN.
        waitFor("the PIN entry", () -> edit(pin, name) != null && edit(pin, name).isEnabled());
        edit(pin, name).setText(code);
        ((CompanionUtilPinCodeActivity) pin).onButtonSendClick(null);
    }

    private void enterPasscode(Activity passcode, String code) throws InterruptedException {
        waitFor("the passcode entry", () -> edit(passcode, "com_ralverio_companionutil_id_passcode_edit_text1") != null);
        // Fills the four single-digit fields from the code, for example "1234" puts "1" to "4"
        // into fields 1 to 4. No send button is pressed; callers wait for the screen's reaction to
        // the filled fields.
        for (int i = 0; i < 4; i++) {
            edit(passcode, "com_ralverio_companionutil_id_passcode_edit_text" + (i + 1)).setText(code.substring(i, i + 1));
        }
    }

    /** Connects to the stand-in by its server data (no PIN, no passcode): Dummy → Connecting → game boots. */
    private CompanionUtilServerData connect(CompanionUtilServerData server) throws Exception {
        // With server data the list screen is skipped, so the dummy screen starts the connecting
        // screen directly, and the connecting screen's result reaches the manager through the
        // dummy.
        manager.connectAndStartGame(server, TITLES);
        Activity dummy = next();
        Activity connecting = next();
        deliver(dummy, connecting);
        return (CompanionUtilServerData) managerResult(dummy, CompanionUtilManager.REQUEST_CONNECT_AND_START_GAME);
    }

    /** Hands the service the console to log in to, as the screens do. */
    private void setServer(String address, int status) {
        ConcurrentHashMap<String, Object> param = new ConcurrentHashMap<>();
        // Builds server data from the given address, the console's name and port, and the given
        // status, then passes it to service command 1 under the key "ServerData".
        param.put("ServerData", new CompanionUtilServerData(address, console.name, address, console.port(), status));
        service.serviceCommand(1, param);
    }

    /** The stand-in as the manager's own discovery reports it. */
    private CompanionUtilServerData discover() throws Exception {
        manager.startDiscovery(null);
        waitFor("NOTIFY_DISCOVERY", () -> !messages.isEmpty());
        // Removed so that later checks of messages see only newer ones.
        Message msg = messages.remove(0);
        assertEquals(CompanionUtilManager.NOTIFY_DISCOVERY, msg.what);
        CompanionUtilDiscoveryResult result = (CompanionUtilDiscoveryResult) msg.obj;
        assertEquals(-1, result.getError());
        // Exactly one server is expected, because the broadcast set up in loopbackWifi reaches
        // only the local console.
        assertEquals(1, result.getServerList().size());
        return result.getServerList().get(0);
    }

    @Test
    public void connectAndStartGameListsTheConsoleAndLogsInWithPinAndPasscode() throws Exception {
        // The console requires both a PIN and a passcode for this login.
        console.pin = "12345678";
        console.passcode = "1234";
        manager.connectAndStartGame(TITLES);
        Activity dummy = next();
        // Without server data, the dummy screen starts the discovery list instead of the
        // connecting screen.
        Activity discovery = next();
        ListView list = (ListView) discovery.findViewById(R.id.listView);
        waitFor("the console in the list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("Console-A", ((CompanionUtilServerData) list.getItemAtPosition(0)).getName());
        // Picking position 0 chooses the console; the list screen finishes, and its result lets
        // the dummy screen start the connecting screen.
        list.performItemClick(null, 0, 0);
        deliver(dummy, discovery);

        Activity connecting = next();
        // The connecting screen starts the PIN screen.
        Activity pin = next();
        enterPin(pin, "87654321");
        // The wrong PIN "87654321" is refused with a dialog, whose positive button is dismissed
        // before the right PIN is entered.
        press(android.R.id.button1); // wrong PIN refused
        enterPin(pin, "12345678");
        Intent[] passIntent = new Intent[1];
        waitFor("the passcode screen", () -> {
            // The PIN screen starts the passcode screen as a plain activity; the loop drains every
            // intent it started and keeps the passcode one.
            for (Intent i = shadowOf(pin).getNextStartedActivity(); i != null; i = shadowOf(pin).getNextStartedActivity()) {
                if (i.getComponent().getClassName().equals(CompanionUtilPassCodeActivity.class.getName())) {
                    passIntent[0] = i;
                }
            }
            return passIntent[0] != null;
        });
        Activity passcode = Robolectric.buildActivity(CompanionUtilPassCodeActivity.class, passIntent[0]).setup().get();
        enterPasscode(passcode, "9999");
        // "9999" is wrong, so the warning view must become visible before the right passcode is
        // entered.
        waitFor("the wrong-passcode warning", () -> view(passcode, "com_ralverio_companionutil_id_passcode_warning") != null
                && view(passcode, "com_ralverio_companionutil_id_passcode_warning").isShown());
        enterPasscode(passcode, "1234");
        waitFor("the passcode screen to finish", passcode::isFinishing);
        // the passcode screen's result goes, forwarded, to the connecting screen's PIN request
        shadowOf(connecting).receiveResult(pin.getIntent(), shadowOf(passcode).getResultCode(),
                shadowOf(passcode).getResultIntent());

        deliver(dummy, connecting);
        CompanionUtilServerData result = (CompanionUtilServerData) managerResult(dummy,
                CompanionUtilManager.REQUEST_CONNECT_AND_START_GAME);
        assertEquals(-1, result.getError());
        assertEquals("Console-A", result.getName());
        // After login the console runs the requested title.
        assertEquals("ABCD12345_00", console.runningTitleId);
    }

    @Test
    public void connectAndStartGameWithServerDataSkipsTheListAndConfirmsTheRunningApp() throws Exception {
        CompanionUtilServerData server = discover();
        // Another application with its own title id is running before the connection.
        console.runningTitleId = "WXYZ99999_00";
        console.runningAppName = "Other";
        manager.connectAndStartGame(server, TITLES);
        Activity dummy = next();
        Activity connecting = next();
        // another application runs: the console asks to close it and the user agrees
        press(R.id.dialog_permission_positive);
        deliver(dummy, connecting);
        CompanionUtilServerData result = (CompanionUtilServerData) managerResult(dummy,
                CompanionUtilManager.REQUEST_CONNECT_AND_START_GAME);
        assertEquals(-1, result.getError());
        assertEquals("ABCD12345_00", console.runningTitleId);
        // The console recorded a message of type 36.
        assertTrue(console.awaitReceived(36, 0));
    }

    @Test
    public void connectAndStartGameRefusesABadTitleIdList() {
        ArrayList<String> eleven = new ArrayList<>();
        for (int i = 0; i < 11; i++) {
            // Builds ids from "ABCD12340_00" through "ABCD123410_00", which is 11 entries.
            eleven.add("ABCD1234" + i + "_00");
        }
        for (ArrayList<String> bad : Arrays.asList(new ArrayList<String>(), eleven)) {
            try {
                manager.connectAndStartGame(bad);
                fail("bad title id list accepted");
            } catch (IllegalArgumentException expected) {
            }
        }
        // Both lists are rejected before any screen is started.
        assertEquals(null, shadowOf(host).peekNextStartedActivityForResult());
    }

    @Test
    public void startDiscoveryNotifiesTheConsoleAndASecondStartThrows() throws Exception {
        manager.startDiscovery(TITLES);
        try {
            // A discovery is already running, so the second start throws; cancelDiscovery lets
            // discover start a new one.
            manager.startDiscovery(TITLES);
            fail("second start accepted");
        } catch (CompanionUtilDiscoveryException expected) {
        }
        manager.cancelDiscovery();
        CompanionUtilServerData server = discover();
        assertEquals("Console-A", server.getName());
        assertEquals("127.0.0.1", server.getIpAddress());
        // The reported port equals the console's own port, so the manager connects back to the
        // same server.
        assertEquals(console.port(), server.getPort());
    }

    @Test
    public void disconnectClosesTheSessionAndPowerOffSendsStandby() throws Exception {
        CompanionUtilServerData server = discover();
        connect(server);
        // Without a listener, disconnect reports through a result screen whose result is -1.
        manager.disconnect();
        assertEquals(-1, managerResult(next(), CompanionUtilManager.REQUEST_DISCONNECT));
        // Service command 0 returns an empty array once no session remains.
        waitFor("the session to close", () -> service.serviceCommand(0, null).length == 0);
        assertTrue(console.awaitReceived(4, 5000)); // bye

        connect(server);
        // Callbacks are counted from here, so those recorded during setup and earlier jobs are
        // skipped.
        int before = callbacks.size();
        // With a listener no screen is started; the outcome arrives as a callback.
        manager.disconnect(listener);
        waitFor("the callback and the close", () -> callbacks.size() > before
                && service.serviceCommand(0, null).length == 0);
        assertEquals(-1, (int) callbacks.get(before));

        connect(server);
        manager.disconnect(listener, CompanionUtilManager.DISCONNECT_MODE_POWEROFF);
        assertTrue(console.awaitReceived(26, 5000)); // standby request
        // before + 1 because the previous disconnect already added one callback.
        waitFor("the power-off callback", () -> callbacks.size() > before + 1);
        assertEquals(-1, (int) callbacks.get(before + 1));
        assertTrue(console.standby);
    }

    @Test
    public void consoleClosingTheSessionNotifiesNetworkDisconnect() throws Exception {
        connect(discover());
        assertFalse(messages.stream().anyMatch(m -> m.what == CompanionUtilManager.NOTIFY_NETWORK_DISCONNECT));
        // The console side drops the connection; the manager must then post
        // NOTIFY_NETWORK_DISCONNECT, which was absent before.
        console.dropConnection();
        waitFor("NOTIFY_NETWORK_DISCONNECT", () -> messages.stream()
                .anyMatch(m -> m.what == CompanionUtilManager.NOTIFY_NETWORK_DISCONNECT));
    }

    @Test
    public void loginToAStandbyConsoleWakesThatConsoleAndWithoutDiscoveryConnects() throws Exception {
        console.standby = true;
        assertEquals(null, service.serviceCommand(21, null));
        setServer("127.0.0.2", 2); // an earlier wake went to another console
        service.serviceCommand(3, null);
        service.serviceCommand(22, null);
        setServer("127.0.0.1", 2);
        service.serviceCommand(3, null);
        waitFor("the console to wake", () -> !console.standby);

        // no broadcast address: the discovery cannot start, so a login connects instead of waking
        service.serviceCommand(22, null);
        // Null DHCP info leaves no broadcast address, and command 21 then answers {"false"}
        // instead of null.
        shadowOf((WifiManager) host.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(null);
        assertArrayEquals(new String[]{"false"}, service.serviceCommand(21, null));
        console.standby = true;
        service.serviceCommand(3, null);
        waitFor("a session", () -> service.serviceCommand(0, null).length > 0);
        // The login opened a session while the console stayed in standby.
        assertTrue(console.standby);
    }

    @Test
    public void unbindingEndsADiscoveryThatNeverLoggedIn() throws Exception {
        manager.startDiscovery(TITLES);
        // Command 26 answers "true" while the started discovery runs, and "false" once the service
        // is unbound.
        assertEquals("true", service.serviceCommand(26, null)[0]);
        service.onUnbind(new Intent());
        assertEquals("false", service.serviceCommand(26, null)[0]);
    }

    @Test
    public void loginFailsWhenItsRequestCannotBeBuilt() throws Exception {
        CompanionUtilAccount account = new CompanionUtilAccount();
        account.accountId = account.mAccountId = "a".repeat(65); // longer than the request's field
        CompanionUtilStoreAccount.getInstance().setAccount(account);
        List<Object> logins = new CopyOnWriteArrayList<>();
        // Callback id 0 carries login results; the list is copy-on-write because the callback
        // fires off the test thread.
        service.registerCallback((id, value) -> {
            if (id == 0) {
                logins.add(value);
            }
        });
        setServer("127.0.0.1", 1);
        service.serviceCommand(3, null);
        waitFor("the login result", () -> !logins.isEmpty());
        // The failed build is reported as a login result with code 2051 rather than as an
        // exception.
        assertEquals(2051, ((CompanionUtilPacketLoginResult) logins.get(0)).getResult());
    }
}
