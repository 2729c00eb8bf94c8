/*
 * Robolectric tests of the account tab inside MainActivity, run against the local server from
 * AppTestBase. Each test queues answers for the /api paths it needs, opens the tab with open() or
 * openWith(), and then waits on one of four things: the StatefulView state, the flattened text of
 * the RecyclerView, a stored preference, or the recorded requests. Every view helper reads main
 * and tab, so open() must run before any of them. requests() drains the server's queue of recorded
 * requests, so each call sees only the requests made since the previous call.
 */
package com.landaza.generic;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.landaza.generic.activity.LoginActivity;
import com.landaza.generic.activity.MainActivity;
import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.manager.ConnectionManager;
import com.landaza.generic.manager.DnsManager;
import com.landaza.generic.ui.StatefulView;
import com.landaza.generic.utils.ToastUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static com.landaza.generic.ui.StatefulView.State.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * A 2000dp-high screen gives the RecyclerView room to lay out every row at once. texts() and
 * click() rely on this, because they only see child views that have been laid out.
 */
@Config(qualifiers = "h2000dp")
public class AccountTest extends AppTestBase {
    /**
     * These fixed rows follow the user-dependent rows in every filled tab. They are joined the way
     * texts() joins them, with each text followed by "|", and the last row carries the build's
     * version name.
     */
    private static final String ROWS = "Modifier mes informations|Politique de confidentialité|Conditions générales d'utilisation|Déconnexion|Version " + BuildConfig.VERSION_NAME + "|";
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Uses the same port lookup and default as AppTestBase.startServer. The DNS-resolved serverUrl
     * is expected to equal exactly this string.
     */
    private final String api = "http://127.0.0.1:" + Integer.getInteger("test.api.port", 18080) + "/";
    /**
     * Both fields are set by open(). tab is the root view of the fragment tagged with the account
     * tab's id.
     */
    private MainActivity main;
    private View tab;

    @Test
    public void syncFillsTheTabAndForcedRefreshReplacesTheUser() throws Exception {
        // commit() writes synchronously, so the activity started next reads 5 as the last sync
        // timestamp.
        prefs.edit().putLong("key.User.TimeStamp", 5).commit();
        connect();
        // The user path answers in order: the full user with timestamp 42, then a user holding
        // only a status with timestamp 50, then a 500 that repeats for every later request.
        answer("user", user("{\"id\":\"1\",\"firstName\":\"Marie\",\"city\":\"Paris\",\"statut\":\"Cadre\",\"childrenCount\":1,\"workPhone\":\"0101\",\"workEmail\":\"m@w.fr\"}", "42"),
                user("{\"id\":\"2\",\"statut\":\"Ouvrier\"}", "50"), json(500, ""));
        open();
        waitFor(() -> state() == DATA);
        assertEquals("Mon profil|Marie|Mes coordonnées|Paris|Mon entreprise|Cadre|Ma famille|Enfants : 1|"
                + "Me contacter|Téléphone professionnel|0101|E-mail professionnel|m@w.fr|" + ROWS, texts(list()));
        // The X-server-timestamp header of the answer, 42, replaces the stored 5.
        assertEquals(42, prefs.getLong("key.User.TimeStamp", 0));
        assertTrue(requests().contains("/api/user?timestamp=5 Bearer token"));

        // A pull is a forced refresh. It sends timestamp=0 instead of the stored 42, and the new
        // user replaces the old one completely, leaving only the company section.
        pull(tab);
        waitFor(() -> texts(list()).equals("Mon entreprise|Ouvrier|" + ROWS));
        assertIds(5);
        assertEquals(50, prefs.getLong("key.User.TimeStamp", 0));
        assertTrue(requests().contains("/api/user?timestamp=0 Bearer token"));

        // The third answer is the 500. The tab shows the no-internet toast but stays in DATA with
        // the previous rows.
        pull(tab);
        waitFor(() -> app.getString(R.string.networking_noInternet_message).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(DATA, state());
    }

    @Test
    public void loginFromTheTabThenSyncStatesAndReLoginOn401() throws Exception {
        // The 2-second header delay keeps the first request open, so waitFor can observe LOADING
        // before the 401 triggers a re-login. The retried request then gets the empty list with
        // timestamp 7, which shows EMPTY. The last answer is a 200 with no X-server-timestamp
        // header, and the test expects it to give ERROR without a toast.
        answer("user", json(401, "").setHeadersDelay(2, TimeUnit.SECONDS), user("", "7"), json(200, "[]"));
        answer("signin", json(200, "{\"token\":\"new\"}"));
        open();
        // No credentials are stored yet, so the tab opens in NO_CONNECTION, and its button starts
        // LoginActivity for a result.
        assertEquals(NO_CONNECTION, state());
        tab.findViewById(R.id.stateful_button).performClick();
        Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // LoginActivity is never run here, so credentials are stored before RESULT_OK is
        // delivered. The retried request carries "new" from the signin answer, not the stored
        // "token".
        connect();
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, null);
        waitFor(() -> state() == LOADING);
        waitFor(() -> state() == EMPTY);
        assertTrue(requests().contains("/api/user?timestamp=0 Bearer new"));

        pull(tab);
        waitFor(() -> state() == ERROR);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void editInfoAndLegalRowsOpenTheirPages() throws Exception {
        openWith("{\"id\":\"1\"}");
        String base = api + "pages/";
        click("Modifier mes informations");
        // Each row opens a page under api + "pages/", with the stored token and a fixed info
        // parameter appended as query arguments.
        assertEquals(base + "mon-compte?token=token&info=applicationCe", nextUrl());
        click("Politique de confidentialité");
        assertEquals(base + "confidentialite?token=token&info=applicationCe", nextUrl());
        click("Conditions générales d'utilisation");
        assertEquals(base + "cgu?token=token&info=applicationCe", nextUrl());

        // No cache, and a DNS server that does not answer: the lookup fails.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Pointing the active network's DNS at the local host, with an emptied cache, makes the
        // lookup behind the first row fail.
        LinkProperties dns = new LinkProperties();
        dns.addDnsServer(InetAddress.getByName("127.0.0.1"));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), dns);
        dnsCache().clear();
        View spinner = tab.findViewById(R.id.progress_bar);
        click("Modifier mes informations");
        // The spinner is visible right after the click and is hidden again once the lookup has
        // failed. The toast message is built from dns_missing_url with the missing key as its
        // first argument.
        assertEquals(View.VISIBLE, spinner.getVisibility());
        waitFor(() -> spinner.getVisibility() == View.GONE);
        assertEquals(app.getString(R.string.dns_missing_url, "myAccountUrl", "config-site.example"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoutCancelledThenConfirmedOpensLogin() throws Exception {
        openWith("{\"id\":\"1\",\"city\":\"Paris\"}");
        // The negative button only closes the dialog: no activity starts, the user stays
        // connected, and the tab keeps its data.
        logout(DialogAction.NEGATIVE);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(ConnectionManager.isUserConnected(app));
        assertEquals(DATA, state());

        logout(DialogAction.POSITIVE);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(ConnectionManager.isUserConnected(app));
    }

    @Test
    public void logoutWithoutMandatoryConnectionStaysOnTheTab() throws Exception {
        // When connection is not mandatory, a confirmed logout shows NO_CONNECTION on the tab
        // instead of opening LoginActivity.
        prefs.edit().putBoolean("key.Connection.Mandatory", false).commit();
        openWith("{\"id\":\"1\",\"city\":\"Paris\"}");
        logout(DialogAction.POSITIVE);
        waitFor(() -> state() == NO_CONNECTION);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void dnsKeysCacheAndErrors() throws Exception {
        List<String> got = new ArrayList<>();
        GetUrlCallback callback = new GetUrlCallback() {
            public void onUrlFound(String url) { got.add(url); }
            public void onError(String error) { got.add("!" + error); }
        };
        // A cached key is answered synchronously, which is why the next assertion needs no
        // waiting. A background lookup then overwrites the cached value with the resolved server
        // address.
        dnsCache().put("serverUrl", "cached");
        DnsManager.getInstance().findUrlFromDns(app, "serverUrl", callback);
        assertEquals("[cached]", got.toString());
        waitFor(() -> !"cached".equals(dnsCache().get("serverUrl")));
        assertEquals(api, dnsCache().get("serverUrl"));

        // This key has no record, so the callback gets the dns_missing_url error. With no active
        // network, the lookup instead reports the no-internet message.
        DnsManager.getInstance().findUrlFromDns(app, "forgetPasswordUrl", callback);
        waitFor(() -> got.size() > 1);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        DnsManager.getInstance().findUrlFromDns(app, "nothing", callback);
        waitFor(() -> got.size() > 2);
        // settle() checks that no further callback arrives after the three that were expected.
        settle();
        assertEquals("[cached, !" + app.getString(R.string.dns_missing_url, "forgetPasswordUrl", "config-site.example")
                + ", !" + app.getString(R.string.networking_noInternet_message) + "]", got.toString());
    }

    @Test
    public void toastsUseTheAppContext() {
        // Takes no context argument, yet the toast still shows.
        ToastUtils.showLongToast("long");
        assertEquals("long", ShadowToast.getTextOfLatestToast());
    }

    private void open() {
        // setup() takes the activity through create, start and resume, so the tab fragments exist
        // before the tab is selected.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.main_navigation)).setSelectedItemId(R.id.tab_account);
        tab = main.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.tab_account)).getView();
    }

    /**
     * Stores credentials and answers with one user stamped 1, then waits until the tab shows its
     * data.
     */
    private void openWith(String user) throws Exception {
        connect();
        answer("user", user(user, "1"));
        open();
        waitFor(() -> state() == DATA);
    }

    private StatefulView.State state() {
        return ((StatefulView) tab.findViewById(R.id.stateful_view)).getState();
    }

    private RecyclerView list() {
        return tab.findViewById(R.id.recycler_view);
    }

    /**
     * Checks that the adapter reports exactly count items, each with a stable id equal to its
     * position.
     */
    private void assertIds(int count) {
        assertEquals(count, list().getAdapter().getItemCount());
        for (int i = 0; i < count; i++) assertEquals(i, list().getAdapter().getItemId(i));
    }

    /**
     * Wraps one JSON object in an array and adds the sync timestamp header. An empty string gives
     * "[]", which the tab shows as EMPTY.
     */
    private static MockResponse user(String user, String timestamp) {
        return json(200, "[" + user + "]").addHeader("X-server-timestamp", timestamp);
    }

    private List<String> requests() throws Exception {
        List<String> paths = new ArrayList<>();
        // A zero timeout makes takeRequest return null as soon as the queue is empty, so the loop
        // drains it without blocking. Each entry has the form "path?query Authorization".
        for (RecordedRequest r; (r = server.takeRequest(0, TimeUnit.SECONDS)) != null; )
            paths.add(r.getPath() + " " + r.getHeader("Authorization"));
        return paths;
    }

    /**
     * Opens the confirmation dialog from the logout row, then presses the given button of the
     * latest dialog.
     */
    private void logout(DialogAction action) {
        click("Déconnexion");
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(action).performClick();
    }

    private String nextUrl() throws Exception {
        // The one-element array lets the lambda hand back the started intent. waitFor fails after
        // about 10 s if no activity starts.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        return next[0].getStringExtra("OpenWebViewUrlWithTokenIntent");
    }

    private void click(String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the given text, ignoring case.
        // The first match is clicked, and an IndexOutOfBoundsException is thrown if nothing
        // matches.
        list().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /**
     * Walks the tree depth-first and keeps only visible TextViews, each followed by "|". A
     * ViewGroup's own visibility is not checked, so a hidden container's TextViews still count if
     * they are visible themselves.
     */
    private static String texts(View v) {
        if (v instanceof TextView) return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText() + "|" : "";
        String texts = "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts += texts(((ViewGroup) v).getChildAt(i));
        return texts;
    }
}
