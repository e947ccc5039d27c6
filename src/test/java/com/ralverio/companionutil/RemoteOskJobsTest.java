/*
 * Robolectric tests of the remote on-screen keyboard flow, from a plain host activity through
 * CompanionUtilManager to a ConsoleStandIn on loopback. setUp binds the manager to the session
 * service, discovers the console and connects, and builds each activity the manager starts for
 * result by hand through next(). waitFor alternates sleeping with idling the paused main looper,
 * so socket threads and main-thread messages both make progress. Each test opens the keyboard,
 * exchanges text or closes it from the console, and reads the outcome back through
 * manager.getResult. tearDown closes the console and clears the shared token, account and
 * initial-info stores.
 */
package com.ralverio.companionutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import com.ralverio.companionutil.web.CompanionUtilAccount;
import com.ralverio.companionutil.web.CompanionUtilOAuthToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import standin.console.ConsoleStandIn;

/** Remote keyboard jobs, from a host activity through the manager, against the console stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RemoteOskJobsTest {
    /**
     * The manager is built with this offset, and result() adds it to REQUEST_OPEN_REMOTE_OSK so
     * that getResult recognises the keyboard request code.
     */
    private static final int OFFSET = 0x3000;

    private ConsoleStandIn console;
    private CompanionUtilSessionService service;
    private Activity host;
    private CompanionUtilManager manager;
    /**
     * Every what-code the host handler receives, in arrival order; the last test looks for
     * NOTIFY_OSK_UPDATED here.
     */
    private final ArrayList<Integer> notified = new ArrayList<>();
    private CompanionUtilDiscoveryResult found;

    @Before
    public void setUp() throws Exception {
        ShadowChoreographer.setPaused(true);
        Application app = RuntimeEnvironment.getApplication();
        ConsoleJobsTest.loopbackWifi(app);
        console = new ConsoleStandIn("Console-K").start();
        // The console sends this text when the keyboard starts, so the tests first wait until the
        // edit field shows "hello".
        console.oskText = "hello";
        service = ConsoleJobsTest.bindSessionService(app).get();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        manager = new CompanionUtilManager(OFFSET);
        // A one-element array lets the bind callback set a flag that the waitFor lambda can read,
        // since captured locals must be effectively final.
        boolean[] bound = new boolean[1];
        manager.bindService(host, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                notified.add(msg.what);
                if (msg.what == CompanionUtilManager.NOTIFY_DISCOVERY) {
                    found = (CompanionUtilDiscoveryResult) msg.obj;
                }
            }
        }, result -> bound[0] = true);
        waitFor(() -> bound[0]);
        CompanionUtilInitialInfo info = new CompanionUtilInitialInfo();
        info.setClientId("client");
        manager.setInitialInfo(info);
        CompanionUtilOAuthToken token = new CompanionUtilOAuthToken();
        token.accessToken = "token";
        // The token and account stores are process-wide singletons, and tearDown clears them so
        // one test's values don't reach the next.
        CompanionUtilStoreToken.getInstance().setToken(token);
        CompanionUtilAccount account = new CompanionUtilAccount();
        account.mAccountId = "account-k";
        CompanionUtilStoreAccount.getInstance().setAccount(account);

        // a session with the stand-in, as the host gets it: connectAndStartGame by its server data
        manager.startDiscovery(null);
        waitFor(() -> found != null);
        manager.connectAndStartGame(found.getServerList().get(0), new ArrayList<>(Arrays.asList("ABCD12345_00")));
        // connectAndStartGame starts two activities in turn; only the second is checked, and it
        // must finish with RESULT_OK before any test runs.
        Activity dummy = next();
        Activity connecting = next();
        waitFor(connecting::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(connecting).getResultCode());
    }

    @After
    public void tearDown() throws Exception {
        console.close();
        service.serviceCommand(5, null);
        CompanionUtilStoreInitialInfo.getInstance().clear();
        CompanionUtilStoreToken.getInstance().clear();
        CompanionUtilStoreAccount.getInstance().clear();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // This loop runs at most 1000 rounds. Each round sleeps 10 ms and then idles the main
        // looper for 20 ms, so a condition gets at least 10 s before the assertion fails.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    @SuppressWarnings("unchecked")
    private Activity next() throws Exception {
        // Peeking waits without consuming the intent; the get call then removes it, so the next
        // call sees the following started activity.
        waitFor(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        // The class comes from the intent's component, so whichever activity the manager chose is
        // the one that gets built.
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    private static EditText text(Activity osk) {
        return osk.findViewById(osk.getResources().getIdentifier(
                "com_ralverio_companionutil_id_remote_osk_edit_text", "id", osk.getPackageName()));
    }

    private CompanionUtilRemoteOskData result(Activity osk) throws InterruptedException {
        waitFor(osk::isFinishing);
        // The result code and intent that the activity set are passed in as onActivityResult would
        // have received them.
        return (CompanionUtilRemoteOskData) manager.getResult(OFFSET + CompanionUtilManager.REQUEST_OPEN_REMOTE_OSK,
                shadowOf(osk).getResultCode(), shadowOf(osk).getResultIntent());
    }

    @Test
    public void openRemoteOskShowsTheConsoleTextSendsEditsAndReturnsTheText() throws Exception {
        manager.openRemoteOsk();
        Activity osk = next();
        waitFor(() -> text(osk).getText().toString().equals("hello"));
        // The console sends this as an id 14 frame, and the field must follow it; setText then
        // goes back to the console as id 14 text, which it stores in oskText.
        console.pushOskText("hello console");
        waitFor(() -> text(osk).getText().toString().equals("hello console"));
        text(osk).setText("hello world");
        waitFor(() -> "hello world".equals(console.oskText));
        osk.findViewById(osk.getResources().getIdentifier(
                "com_ralverio_companionutil_id_remote_osk_done_button", "id", osk.getPackageName())).performClick();
        CompanionUtilRemoteOskData data = result(osk);
        assertEquals(-1, data.getError());
        assertEquals("hello world", data.getString());
        // Packet id 16 is recorded by the console's note() on arrival, so awaitReceived sees it
        // even if it came before this call.
        assertTrue(console.awaitReceived(16, 5000)); // the keyboard control that closes it
    }

    @Test
    public void autoCloseModeClosesWhenTheConsoleEndsTheKeyboard() throws Exception {
        manager.openRemoteOsk(CompanionUtilManager.REMOTE_OSK_MODE_AUTO_CLOSE);
        Activity osk = next();
        waitFor(() -> text(osk).getText().toString().equals("hello"));
        // The console sends control 16 and then status 0; in auto-close mode the activity then
        // finishes with the last text, "hello".
        console.closeOsk(0);
        CompanionUtilRemoteOskData data = result(osk);
        assertEquals(-1, data.getError());
        assertEquals("hello", data.getString());
        assertFalse(console.awaitReceived(16, 1000)); // nothing to close on the console's side
    }

    @Test
    public void isOskOpenedFollowsTheConsoleAndNotifiesTheHost() throws Exception {
        assertFalse(manager.isOskOpened());
        manager.openRemoteOsk();
        next();
        waitFor(manager::isOskOpened);
        waitFor(() -> notified.contains(CompanionUtilManager.NOTIFY_OSK_UPDATED));
        notified.clear();
        console.closeOsk(0);
        // After closeOsk the console's status frame carries 0, so the flag turns false and the
        // host gets a second NOTIFY_OSK_UPDATED.
        waitFor(() -> !manager.isOskOpened() && notified.contains(CompanionUtilManager.NOTIFY_OSK_UPDATED));
        try {
            // A manager that was never bound must throw rather than answer.
            new CompanionUtilManager(OFFSET).isOskOpened();
            fail("unbound manager answered");
        } catch (CompanionUtilException expected) {
        }
    }
}
