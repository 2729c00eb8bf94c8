/*
 * Tests the app's entry paths against the mock server: how SplashScreenActivity routes at launch,
 * retry dialogs, outdated-version dialogs, the login form, re-login on 401, and logout. Screens
 * are chained the way the app chains them, with each activity built from the intent its
 * predecessor started. sent() copies drained requests into log, so a later check still finds a
 * request an earlier check already consumed. useDns points dnsjava at a closed port to make
 * lookups fail, and each test restores the previous setting in a finally block.
 */
package com.landaza.generic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.widget.EditText;

import com.batch.android.Batch;
import com.batch.android.PushNotificationType;
import com.landaza.generic.activity.*;
import com.landaza.generic.manager.ConnectionManager;
import com.landaza.generic.realm.RealmManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.xbill.DNS.ResolverConfig;

import java.io.File;
import java.util.*;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LaunchLoginTest extends AppTestBase {
    /**
     * The 128 hex digits expected both in the sign-in request body and in storage for the password
     * that signIn() types. The value is compared verbatim.
     */
    private static final String HASH = "e7c4f7a6da2f1c5c67dbc6fe9f229ebbfd9a6199aa65319d20e43df9b871fce2294436f157f244dc74b7e250c6c0e5f6ecab5d53c67fbcc60d02dfd78f072047";
    /**
     * The /api path the splash screen asks to learn whether connection is mandatory.
     */
    private static final String FLAG = "needAccountConnection";
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final List<String> log = new ArrayList<>();

    /** Whether a request "path authorization body" containing what came in. */
    private boolean sent(String what) throws Exception {
        // A 1 ms timeout drains the queue almost at once. The body is read and logged here,
        // because it can only be read once.
        for (RecordedRequest r; (r = server.takeRequest(1, TimeUnit.MILLISECONDS)) != null; )
            log.add(r.getPath() + " " + r.getHeader("Authorization") + " " + r.getBody().readUtf8());
        return log.stream().anyMatch(line -> line.contains(what));
    }

    private static <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    private static void next(Activity activity, Class<?> expected) {
        assertEquals(expected.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static AlertDialog dialog() throws Exception {
        // Waits until a dialog is showing, then requires it to be non-cancelable so it can only be
        // left through its buttons.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Points dnsjava at the given DNS server, "host:port". */
    private static void useDns(String server) {
        System.setProperty("dns.server", server);
        // Re-reads the resolver configuration, so the new dns.server property takes effect for
        // lookups made after this call.
        ResolverConfig.refresh();
    }

    private static LoginActivity signIn(LoginActivity login) {
        ((EditText) login.findViewById(R.id.login_username)).setText(" marie.dupont ");
        ((EditText) login.findViewById(R.id.login_password)).setText("Secret123!");
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    @Test
    public void launchRoutesByTokenThenByStoredFlag() throws Exception {
        connect();
        // With a stored token, the splash screen goes straight to MainActivity without any request
        // to the server.
        next(start(SplashScreenActivity.class), MainActivity.class);
        assertEquals(0, server.getRequestCount());

        // Once preferences are cleared, the splash screen asks FLAG and routes by its answer. It
        // stores that answer, and the test reads it with the opposite default so that a missing
        // key fails the check.
        prefs.edit().clear().commit();
        for (boolean mandatory : new boolean[]{true, false}) {
            answer(FLAG, json(200, "{\"isConnectionMandatory\":" + mandatory + "}"));
            Activity splash = start(SplashScreenActivity.class);
            waitFor(splash::isFinishing);
            next(splash, mandatory ? LoginActivity.class : MainActivity.class);
            assertEquals(mandatory, prefs.getBoolean("key.Connection.Mandatory", !mandatory));
        }
    }

    @Test
    public void failuresShowRetryDialogWhoseButtonsRetryOrQuit() throws Exception {
        // A 500 and then an unparsable body each bring up the retry dialog. The third answer lets
        // the splash screen go on to login.
        answer(FLAG, json(500, ""), json(200, "garbled"), json(200, "{\"isConnectionMandatory\":true}"));
        Activity splash = start(SplashScreenActivity.class);
        for (int i = 0; i < 2; i++) dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(splash::isFinishing);
        next(splash, LoginActivity.class);

        String dns = System.getProperty("dns.server");
        // With DNS at a closed port and the cache emptied, the lookup fails. Pressing the negative
        // button finishes the splash screen without starting any activity.
        useDns("127.0.0.1:1");
        try {
            dnsCache().clear();
            splash = start(SplashScreenActivity.class);
            dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            waitFor(splash::isFinishing);
            assertNull(shadowOf(splash).getNextStartedActivity());
        } finally {
            useDns(dns);
        }
    }

    /** How many undismissable outdated-version dialogs show on the activity; forgets them all. */
    private long outdatedDialogs(Activity activity) {
        // A dialog counts only if it is showing, is not cancelable, belongs to this activity
        // through its base context, and carries the outdated-version message.
        long count = ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && !shadowOf(d).isCancelable()
                && ((ContextWrapper) d.getContext()).getBaseContext() == activity
                && app.getString(R.string.app_version_outdated).equals(shadowOf((AlertDialog) d).getMessage().toString())).count();
        // Resetting makes the next call count only the dialogs shown after this one.
        ShadowDialog.reset();
        return count;
    }

    @Test
    public void outdatedAppGetsDialogOnEachScreenCurrentOneGoesOn() throws Exception {
        answer(FLAG, json(200, "{\"isConnectionMandatory\":true}"));
        answer("signin", json(200, "{\"token\":\"tok\"}"));
        String dns = System.getProperty("dns.server");
        try {
            for (String min : new String[]{"1", "2"}) {
                // The cached minimum decides the dialogs: with "1" none of splash, login or main
                // shows one, and with "2" each of them shows exactly one.
                dnsCache().put(BaseActivity.MIN_APP_VERSION, min);
                int outdated = min.equals("1") ? 0 : 1;
                Activity splash = start(SplashScreenActivity.class);
                waitFor(splash::isFinishing);
                assertEquals(outdated, outdatedDialogs(splash));
                LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
                assertEquals(outdated, outdatedDialogs(login));
                // Signing in from this screen leads to MainActivity, so the dialog is checked on
                // all three screens.
                signIn(login);
                waitFor(login::isFinishing);
                Activity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
                assertEquals(outdated, outdatedDialogs(main));

                // From here the DNS can't answer, so the cached minimum stays as put.
                prefs.edit().clear().commit();
                useDns("127.0.0.1:1");
            }
        } finally {
            useDns(dns);
            // Clearing the cache removes the minimum version, so it cannot affect later tests.
            dnsCache().clear();
        }
    }

    @Test
    public void signInStoresHashAndTokenThenMainStartsSyncs() throws Exception {
        answer("signin", json(200, "{\"token\":\"tok\"}"));
        LoginActivity login = signIn(start(LoginActivity.class));
        waitFor(login::isFinishing);
        // The body sent is the trimmed username with the hashed password, and both values, along
        // with the returned token, are stored.
        assertTrue(sent("{\"username\":\"marie.dupont\",\"password\":\"" + HASH + "\"}"));
        assertEquals("marie.dupont", ConnectionManager.getUsername(app));
        assertEquals(HASH, ConnectionManager.getPasswordSHA512(app));
        assertEquals("tok", ConnectionManager.getToken(app));

        Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        // MainActivity starts two syncs with the new token, both at timestamp 0: the user request
        // and a paged request for page 1.
        waitFor(() -> sent("user?timestamp=0 Bearer tok") && sent("page=1&timestamp=0 Bearer tok"));
    }

    @Test
    public void refusedOrFailedSignInStaysOnFormWithMessage() throws Exception {
        // A 401 shows the refused message. A connection dropped at start shows the no-internet
        // message. In both cases the form stays open and nothing is stored.
        answer("signin", json(401, ""));
        LoginActivity login = signIn(start(LoginActivity.class));
        waitFor(() -> app.getString(R.string.login_refused_message).equals(ShadowToast.getTextOfLatestToast()));
        answer("signin", new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        signIn(login);
        waitFor(() -> app.getString(R.string.networking_noInternet_message).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertFalse(ConnectionManager.isUserConnected(app));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void tabLoginReturnsOkThenTabsRefreshAndSyncsStart() throws Exception {
        answer("signin", json(200, "{\"token\":\"tok\"}"));
        MainActivity main = start(MainActivity.class);
        ShadowActivity.IntentForResult request = null;
        // Both tabs' buttons start LoginActivity for a result. Only the last request is kept, to
        // deliver the result.
        for (int tab : new int[]{R.id.tab_account, R.id.tab_files}) {
            main.getSupportFragmentManager().findFragmentByTag(String.valueOf(tab)).getView().findViewById(R.id.stateful_button).performClick();
            request = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(LoginActivity.class.getName(), request.intent.getComponent().getClassName());
        }
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, request.intent);
        // Setting the calling activity makes LoginActivity finish with RESULT_OK instead of
        // starting MainActivity.
        shadowOf(controller.get()).setCallingActivity(main.getComponentName());
        LoginActivity login = signIn(controller.setup().get());
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        // After the result, the tabs refresh with the new token, so the homepage, user and paged
        // requests all follow.
        waitFor(() -> sent("homepage Bearer tok") && sent("user?timestamp=0 Bearer tok")
                && sent("page=1&timestamp=0 Bearer tok"));
    }

    @Test
    public void reLoginOn401RepeatsRequestOrLogsOut() throws Exception {
        connect();
        // The first request gets a 401, which leads to a sign-in with the stored username and hash
        // sent unchanged. The retry with token "new" gets one user.
        answer("user", json(401, ""), json(200, "[{\"id\":\"U1\"}]").setHeader("X-server-timestamp", "7"));
        answer("signin", json(200, "{\"token\":\"new\"}"));
        start(MainActivity.class);
        waitFor(() -> RealmManager.getUser().size() == 1);
        assertTrue(sent("{\"username\":\"marie\",\"password\":\"hash\"}"));
        assertTrue(sent("user?timestamp=0 Bearer new"));
        assertEquals("new", ConnectionManager.getToken(app));

        // When both the user request and the re-login get a 401, the user is logged out.
        // LoginActivity then starts in a new, cleared task.
        answer("user", json(401, ""));
        answer("signin", json(401, ""));
        MainActivity main = start(MainActivity.class);
        waitFor(() -> !ConnectionManager.isUserConnected(app));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, shadowOf(main).peekNextStartedActivity().getFlags());
        next(main, LoginActivity.class);
    }

    @Test
    public void logoutClearsAllAndPendingSyncEndsCanceled() throws Exception {
        connect();
        // The second user answer is held back 3 seconds, so the second MainActivity's sync is
        // still waiting when logout runs.
        answer("user", json(200, "[{\"id\":\"U1\"}]").setHeader("X-server-timestamp", "5"),
                json(200, "[{\"id\":\"U2\"}]").setHeader("X-server-timestamp", "6").setHeadersDelay(3, TimeUnit.SECONDS));
        answer("orders", json(200, "{\"commandes\":[]}").setHeader("X-server-timestamp", "5"));
        start(MainActivity.class);
        waitFor(() -> prefs.contains("key.Order.TimeStamp") && RealmManager.getUser().size() == 1);
        // A file, a cookie and a push setting are created here so the test can check that logout
        // removes or resets all three.
        File ticket = new File(app.getFilesDir(), "tickets/t.pdf");
        ticket.getParentFile().mkdirs();
        assertTrue(ticket.createNewFile());
        CookieManager.getInstance().setCookie("http://127.0.0.1/", "a=b");
        Batch.Push.setNotificationsType(EnumSet.of(PushNotificationType.ALERT));

        MainActivity main = start(MainActivity.class);
        // no idling from the request to the logout: its answer comes after
        for (int i = 0; i < 500 && !sent("user?timestamp=5"); i++) Thread.sleep(20);
        ConnectionManager.logOut(main);
        // The pending user sync logs its cancellation under the SYNCHRO tag. The test then checks
        // that preferences, the stored users, the file and the cookie are gone, and that push
        // notifications are set to NONE.
        waitFor(() -> ShadowLog.getLogsForTag("SYNCHRO").stream().anyMatch(l -> l.msg.equals("Canceled : key.User.TimeStamp")));
        assertTrue(prefs.getAll().isEmpty());
        assertTrue(RealmManager.getUser().isEmpty());
        assertFalse(ticket.exists());
        assertEquals(EnumSet.of(PushNotificationType.NONE), Batch.Push.getNotificationsType());
        assertNull(CookieManager.getInstance().getCookie("http://127.0.0.1/"));
        next(main, LoginActivity.class);
    }
}
