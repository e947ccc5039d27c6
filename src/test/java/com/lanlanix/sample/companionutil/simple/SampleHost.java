package com.lanlanix.sample.companionutil.simple;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.draratro.snei.np.android.sso.client.InAppWebViewActivity;
import com.lanlanix.ericapairing.R;
import com.ralverio.companionutil.CompanionUtilBrowserActivity;
import com.ralverio.companionutil.CompanionUtilDiscoveryActivity;
import com.ralverio.companionutil.CompanionUtilSessionService;
import com.ralverio.companionutil.ConsoleJobsTest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import standin.console.ConsoleStandIn;
import standin.signin.SigninStandIn;

/**
 * Test helper: plays the device's part for the sample app under Robolectric, with the console and
 * sign-in stand-ins on loopback and a Wi-Fi whose address is 127.0.0.1. It creates and binds the
 * library's service, creates each activity that another one starts, hands each finished activity's
 * result back to the one that asked for it, runs the main thread, and does a person's taps, printing
 * each screen and each tap.
 */
final class SampleHost implements AutoCloseable {
    static final String CONSOLE = "Console";

    final ConsoleStandIn console;
    private final SigninStandIn mSignin;
    private final PrintStream mOut;
    private final ServiceController<CompanionUtilSessionService> mService;
    /** Live screens, bottom first: {controller, caller, request intent, request code}. */
    private final List<Object[]> mStack = new ArrayList<>();
    private final Set<Activity> mTapped = new HashSet<>();
    private int mShown;

    SampleHost(PrintStream out) throws Exception {
        mOut = out;
        Application app = RuntimeEnvironment.getApplication();
        // granted at install, as the manifest asks
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        ConsoleJobsTest.loopbackWifi(app);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a3b1e0000000001");
        // the progress views loop for as long as a screen shows: paused frames let the looper idle
        ShadowChoreographer.setPaused(true);
        console = new ConsoleStandIn(CONSOLE).start();
        mSignin = SigninStandIn.start();
        mService = ConsoleJobsTest.bindSessionService(app);
    }

    /** Starts the app as its launcher does. */
    void launch() {
        start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), null, -1);
    }

    @SuppressWarnings("unchecked")
    <T extends Activity> T find(Class<T> type) {
        for (Object[] screen : mStack) {
            Activity a = ((ActivityController<?>) screen[0]).get();
            if (type.isInstance(a)) {
                return (T) a;
            }
        }
        return null;
    }

    /** What the game screen shows, or "" before it is there. */
    String game() {
        GameDiscovery game = find(GameDiscovery.class);
        return game == null ? "" : ((TextView) game.findViewById(R.id.sample_status)).getText().toString();
    }

    /** Runs the device, a person doing the taps, until the condition holds; false if not within ms. */
    boolean runUntil(BooleanSupplier done, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            step();
            person();
            Thread.sleep(20);
        }
        return true;
    }

    /** One turn: the main thread runs what is due, then screens start and end. */
    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        String shown = game();
        for (String line : shown.substring(mShown).split("\n", 0)) {
            if (!line.isEmpty()) {
                mOut.println("game screen: " + line);
            }
        }
        mShown = shown.length();
        Activity top = ((ActivityController<?>) mStack.get(mStack.size() - 1)[0]).get();
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(top).getNextStartedActivityForResult()) != null) {
            started.add(next);
        }
        for (Object[] screen : new ArrayList<>(mStack)) {
            ActivityController<?> controller = (ActivityController<?>) screen[0];
            if (controller.get().isFinishing()) {
                mStack.remove(screen);
                ShadowActivity ended = shadowOf(controller.get());
                if (screen[1] != null && (Integer) screen[3] >= 0) {
                    shadowOf((Activity) screen[1]).receiveResult((Intent) screen[2], ended.getResultCode(),
                            ended.getResultIntent());
                }
                controller.pause().stop().destroy();
            }
        }
        for (ShadowActivity.IntentForResult s : started) {
            if (s.intent.getComponent() == null) {
                mOut.println("screen: the browser, " + s.intent.getData());
                mBrowser = s.intent.getDataString();
            } else {
                start(s.intent, top, s.requestCode);
            }
        }
    }

    private String mBrowser;

    private void start(Intent intent, Activity caller, int requestCode) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            mOut.println("screen: " + type.getSimpleName());
            mStack.add(new Object[] {Robolectric.buildActivity(type, intent).setup(), caller, intent, requestCode});
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A person's tap, printed as it is done. */
    void tap(String what, Runnable tap) {
        mOut.println("tap: " + what);
        tap.run();
    }

    /** What a person does once on the screen on top: signs in on the sign-in page, picks the console. */
    private void person() throws Exception {
        Object[] screen = mStack.get(mStack.size() - 1);
        Activity top = ((ActivityController<?>) screen[0]).get();
        if (mTapped.contains(top)) {
            return;
        }
        if (top instanceof InAppWebViewActivity) {
            WebView web = (WebView) ((ViewGroup) top.findViewById(android.R.id.content)).getChildAt(0);
            String redirect = signIn(shadowOf(web).getLastLoadedUrl());
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
        } else if (top instanceof CompanionUtilBrowserActivity && mBrowser != null) {
            String redirect = signIn(mBrowser);
            ((ActivityController<?>) screen[0]).newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
        } else if (top instanceof CompanionUtilDiscoveryActivity) {
            ListView list = (ListView) top.findViewById(R.id.listView);
            if (list.getAdapter() == null || list.getAdapter().getCount() == 0) {
                return;
            }
            tap("console " + CONSOLE + " in the list", () -> list.performItemClick(null, 0, 0));
        } else {
            return;
        }
        mTapped.add(top);
    }

    /** The person signs in on the sign-in page as "player"; returns where the page sends the browser. */
    private String signIn(String page) throws Exception {
        mOut.println("tap: sign in as player on " + page);
        HttpURLConnection conn = (HttpURLConnection) new URL(page + "&login_hint=player").openConnection();
        conn.setInstanceFollowRedirects(false);
        return conn.getHeaderField("Location");
    }

    @Override
    public void close() throws Exception {
        for (int i = mStack.size() - 1; i >= 0; i--) {
            ((ActivityController<?>) mStack.get(i)[0]).pause().stop().destroy();
        }
        mService.unbind().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        console.close();
        mSignin.stop();
    }
}
