/*
 * Drives the manager's sign-in, authorization, web API and device-id jobs end to end under
 * Robolectric, against a local SigninStandIn server that is started once and shared by every test
 * in the class. setUp binds the real session service, builds a bare host activity, binds a manager
 * with request-code offset OFFSET and gives it client data. Each test then calls a manager job.
 * screenFor, next and browse start the screens the job launched and play the browser's part.
 * result polls until the screen finishes and decodes its outcome through getResult. tearDown
 * clears the four singleton stores, so every test begins signed out.
 */
package com.ralverio.companionutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.draratro.snei.np.android.sso.client.InAppWebViewActivity;
import com.ralverio.companionutil.web.CompanionUtilAccountClient;
import com.ralverio.companionutil.web.CompanionUtilBaseUrlClient;
import com.ralverio.companionutil.web.CompanionUtilNpAccountManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Scanner;

import standin.signin.SigninStandIn;

/** Sign-in jobs: sign-in, authorization, the web API connection and the device id, against the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CompanionUtilSigninTest {
    /**
     * Added by the manager to each request code; screenFor checks OFFSET + requestCode, so the
     * sign-in request is seen as 0x1000 plus REQUEST_SIGNIN.
     */
    private static final int OFFSET = 0x1000;
    /**
     * Static so that one server serves all tests; setUp creates it lazily and stopStandIn stops it
     * after the last test.
     */
    private static SigninStandIn standIn;

    private Activity host;
    private CompanionUtilManager manager;
    private CompanionUtilSessionService service;
    /**
     * The last result request the host started; result hands its requestCode back to getResult, so
     * screenFor must run before result for the same job.
     */
    private ShadowActivity.IntentForResult request;


    @AfterClass
    public static void stopStandIn() {
        standIn.stop();
    }

    @Before
    public void setUp() throws Exception {
        // started in the test's sandbox, so that its TLS runs on the sandbox's security provider
        if (standIn == null) standIn = SigninStandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        // A fixed Android id, so anything read from ANDROID_ID is the same in every test.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c0de0000001");
        // Uses ConsoleJobsTest's helper so that bindService below receives the real service's
        // binder.
        service = ConsoleJobsTest.bindSessionService(app).get();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        manager = new CompanionUtilManager(OFFSET);
        manager.bindService(host, null);
        // Lets the bind finish; the next line then drops whatever result request binding recorded,
        // so screenFor sees only the job's own screen.
        ShadowLooper.idleMainLooper();
        shadowOf(host).getNextStartedActivityForResult();
        CompanionUtilInitialInfo info = new CompanionUtilInitialInfo();
        info.setClientId("client1");
        info.setClientSecret("secret1");
        info.setAppServerClientId("appserver1");
        // Client id, secret and app-server client id must be set before any sign-in or
        // authorization job runs.
        manager.setInitialInfo(info);
    }

    @After
    public void tearDown() {
        // The stores are singletons that outlive a test, so a signed-in account would otherwise
        // leak into the next test.
        CompanionUtilStoreInitialInfo.getInstance().clear();
        CompanionUtilStoreToken.getInstance().clear();
        CompanionUtilStoreAccount.getInstance().clear();
        CompanionUtilStoreBaseUrl.getInstance().clear();
    }

    /** Runs the result screen the manager started and the screen it hands over to. */
    private Activity screenFor(int requestCode) throws Exception {
        request = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(OFFSET + requestCode, request.requestCode);
        // The manager starts CompanionUtilDummyActivity, which in turn starts the real screen;
        // next builds that second screen and returns it.
        return next(Robolectric.buildActivity(CompanionUtilDummyActivity.class, request.intent).setup().get());
    }

    /** Starts the screen that the given one started. */
    private Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Turns the recorded component name into a class, so any screen type can be built from its
        // intent.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(type, intent).setup().get();
        // Idles so that work the screen posted during creation has run before the test inspects
        // it.
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /**
     * Does the browser's part for the sign-in screen (external browser or in-app web view) the given screen
     * started: opens the page as the given user, or takes the given redirect, and hands the redirect back.
     */
    private String browse(Activity screen, String user, String redirect) throws Exception {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // The sign-in type decides the path: an InAppWebViewActivity intent is handled in place,
        // and anything else goes through CompanionUtilBrowserActivity.
        if (intent.getComponent().getClassName().equals(InAppWebViewActivity.class.getName())) {
            Activity view = Robolectric.buildActivity(InAppWebViewActivity.class, intent).setup().get();
            // The web view is taken to be the first child of the content view.
            WebView web = (WebView) ((ViewGroup) view.findViewById(android.R.id.content)).getChildAt(0);
            // A given redirect is replayed as is (for example, a used code). Otherwise the server
            // is asked for one, based on the URL the web view last loaded.
            redirect = (redirect != null) ? redirect : redirectOf(shadowOf(web).getLastLoadedUrl(), user);
            // The screen receives the code only if its WebViewClient intercepts the redirect, so
            // the client must return true here.
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
            return redirect;
        }
        ActivityController<CompanionUtilBrowserActivity> browser =
                Robolectric.buildActivity(CompanionUtilBrowserActivity.class, intent).setup();
        // The browser screen opens the sign-in page through an intent whose data is the page URL.
        String page = shadowOf(browser.get()).getNextStartedActivity().getDataString();
        redirect = (redirect != null) ? redirect : redirectOf(page, user);
        // Delivers the redirect as a VIEW intent, as the system does when the external browser
        // returns to the app.
        browser.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
        return redirect;
    }

    private static String redirectOf(String page, String user) throws Exception {
        // login_hint makes the server sign in as the given user without a form. Redirects are not
        // followed, so the 302's Location header, which holds the redirect with its code, can be
        // read.
        HttpURLConnection conn = (HttpURLConnection) new URL(page + "&login_hint=" + user).openConnection();
        conn.setInstanceFollowRedirects(false);
        assertEquals(302, conn.getResponseCode());
        return conn.getHeaderField("Location");
    }

    /** Waits for the screen's result and reads it through getResult. */
    private Object result(Activity screen) throws Exception {
        // Polls up to 1000 times 10 ms (about 10 s), because the screen finishes only after
        // network work on other threads.
        for (int i = 0; i < 1000 && !screen.isFinishing(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(screen.isFinishing());
        // getResult needs the same offset request code the manager used, plus the finished
        // screen's result code and intent.
        return manager.getResult(request.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private String signIn(String user) throws Exception {
        manager.signin();
        Activity signin = screenFor(CompanionUtilManager.REQUEST_SIGNIN);
        String redirect = browse(signin, user, null);
        // An error of -1 means success throughout these tests.
        assertEquals(-1, ((CompanionUtilSigninData) result(signin)).getError());
        return redirect;
    }

    @Test
    public void signinAndSigninAsAnotherUser() throws Exception {
        assertFalse(manager.isSignin());
        try {
            manager.getOnlineId();
            fail("not signed in");
        } catch (CompanionUtilNotSigninException expected) {
        }

        signIn("alice");
        assertTrue(manager.isSignin());
        assertEquals("alice", manager.getOnlineId());
        assertEquals(SigninStandIn.accountId("alice"), manager.getAccountId());
        // The server maps the access token back to its account, which proves that the token was
        // issued for alice.
        assertEquals("alice", standIn.accountOf(manager.getAccessToken()));
        assertEquals(standIn.idTokenOf(manager.getAccessToken()), manager.getIdToken());

        // the service's command for the sign-in type: the in-app web view from now on
        service.serviceCommand(34, CompanionUtilNpAccountManager.USE_SSO_TYPE_INAPP_WEBVIEW);
        // After the command above, browse takes the InAppWebViewActivity path for this sign-in.
        manager.signinAsAnotherUser();
        Activity signin = screenFor(CompanionUtilManager.REQUEST_SIGNIN_AS_ANOTHER_USER);
        String redirect = browse(signin, "bob", null);
        assertEquals(-1, ((CompanionUtilSigninData) result(signin)).getError());
        assertEquals("bob", manager.getOnlineId());

        // the used code is refused: an error dialog, then the error result
        manager.signinAsAnotherUser();
        signin = screenFor(CompanionUtilManager.REQUEST_SIGNIN_AS_ANOTHER_USER);
        // Replays bob's earlier redirect, whose code was already exchanged. The server refuses it,
        // the screen shows an AlertDialog, and after its positive button the result carries error
        // 3 and the manager is signed out.
        browse(signin, "bob", redirect);
        for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(3, ((CompanionUtilSigninData) result(signin)).getError());
        assertFalse(manager.isSignin());
    }

    @Test
    public void signinTransparentUsesTheKeptSession() throws Exception {
        manager.signinTransparentWithoutForm(1);
        // No session is kept yet, so the form-less job ends at once with error 7 instead of
        // showing a form.
        assertEquals(7, ((CompanionUtilSigninData) result(screenFor(CompanionUtilManager.REQUEST_SIGNIN_TRANSPARENT_WITHOUT_FORM))).getError());

        // without a kept session the sign-in screen takes over
        manager.signinTransparent(0);
        Activity transparent = screenFor(CompanionUtilManager.REQUEST_SIGNIN_TRANSPARENT);
        // signinTransparent hands over to CompanionUtilSigninActivity, which is one more screen
        // than screenFor starts.
        Activity signin = next(transparent);
        assertTrue(signin instanceof CompanionUtilSigninActivity);
        browse(signin, "carol", null);
        assertEquals(-1, ((CompanionUtilSigninData) result(signin)).getError());
        String firstToken = manager.getAccessToken();

        manager.signinTransparentWithoutForm(1);
        // Once carol has signed in, the form-less job succeeds and yields a new access token for
        // the same account.
        assertEquals(-1, ((CompanionUtilSigninData) result(screenFor(CompanionUtilManager.REQUEST_SIGNIN_TRANSPARENT_WITHOUT_FORM))).getError());
        assertEquals("carol", standIn.accountOf(manager.getAccessToken()));
        assertFalse(firstToken.equals(manager.getAccessToken()));
    }

    @Test
    public void authorizeGivesTheStandInsCode() throws Exception {
        signIn("dave");
        // The transparent authorization shows no browser; the server confirms that the returned
        // code belongs to dave.
        manager.authorizeTransparent("scope:a", 1);
        String code = ((CompanionUtilAuthorizationCodeData) result(screenFor(CompanionUtilManager.REQUEST_AUTHORIZE_TRANSPARENT))).getAuthCode();
        assertEquals("dave", standIn.accountOfCode(code));

        manager.authorize("scope:b");
        Activity authorize = screenFor(CompanionUtilManager.REQUEST_AUTHORIZE);
        String redirect = browse(authorize, "dave", null);
        CompanionUtilAuthorizationCodeData data = (CompanionUtilAuthorizationCodeData) result(authorize);
        assertEquals(-1, data.getError());
        // On the interactive path, the code in the result equals the code query parameter of the
        // redirect that browse delivered.
        assertEquals(Uri.parse(redirect).getQueryParameter("code"), data.getAuthCode());

        // Authorizing as another user with a null argument lets browse sign in as erin, so the
        // code belongs to erin rather than the signed-in dave.
        manager.authorizeAsAnotherUser(null);
        authorize = screenFor(CompanionUtilManager.REQUEST_AUTHORIZE_AS_ANOTHER_USER);
        browse(authorize, "erin", null);
        code = ((CompanionUtilAuthorizationCodeData) result(authorize)).getAuthCode();
        assertEquals("erin", standIn.accountOfCode(code));
    }

    @Test
    public void webApiConnectionCachesTheBaseUrlAndCarriesTheToken() throws Exception {
        signIn("frank");
        // Counts the server's base-URL requests so far; across both connections below the counter
        // must grow by exactly one, because the second call reuses the cached base URL.
        int asked = standIn.baseUrlRequests.get();
        manager.psnWebApiGetUrlConnection("userProfile", "/v1/me");
        // This path has no leading slash, unlike the first call, and it still reaches the profile.
        HttpURLConnection conn = manager.psnWebApiGetUrlConnection("userProfile", "v1/me");
        assertEquals(asked + 1, standIn.baseUrlRequests.get());
        assertEquals(200, conn.getResponseCode());
        // The body's first line names "frank", which shows the connection carried frank's token.
        assertTrue(new Scanner(conn.getInputStream()).nextLine().contains("\"frank\""));
    }

    @Test
    public void badTokensAreRefusedWithTheParsedErrors() throws Exception {
        // The clients are built directly from the configured NP name, without the manager or any
        // sign-in.
        String np = new CompanionUtilNpConfig().getNpName(host);
        try {
            new CompanionUtilAccountClient(np).getAccount("forged");
            fail("bad token");
        } catch (CompanionUtilHttpResponseLoginException e) {
            // The server's 401 with error code 2105 is parsed into the exception. Each client
            // throws its own exception type for the same reply.
            assertEquals(401, e.getStatusCode());
            assertEquals(2105, e.getErrorCode());
        }
        try {
            new CompanionUtilBaseUrlClient(np).getBaseUrl("forged", "userProfile");
            fail("bad token");
        } catch (CompanionUtilWebApiException e) {
            assertEquals(401, e.getStatusCode());
            assertEquals(2105, e.getErrorCode());
        }
    }

    @Test
    public void getDuidIsKept() throws Exception {
        String duid = manager.getDuid();
        assertFalse(duid.isEmpty());
        // A second call returns the same non-empty id.
        assertEquals(duid, manager.getDuid());
    }

    @Test
    public void neverAskAgainIsToldOnlyAfterARationaleWasShown() {
        String[] camera = {android.Manifest.permission.CAMERA};
        // never asked: no rationale now, and none recorded
        assertFalse(CompanionUtilRuntimePermissionUtils.isAlreadySetNeverAskAgain(host, camera));
        // asked again after a denial, then denied for good
        shadowOf(host.getPackageManager()).setShouldShowRequestPermissionRationale(camera[0], true);
        // The request is made while a rationale shows. Turning the rationale off afterwards then
        // reads as never-ask-again, while the same false rationale without such a request read as
        // false above.
        CompanionUtilRuntimePermissionUtils.requestPermissions(host, Collections.singleton(camera[0]), 1);
        shadowOf(host.getPackageManager()).setShouldShowRequestPermissionRationale(camera[0], false);
        assertTrue(CompanionUtilRuntimePermissionUtils.isAlreadySetNeverAskAgain(host, camera));
    }
}
