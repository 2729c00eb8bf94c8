/*
 * Drives the news and CE tabs of the main screen against a mock HTTP server. Each test queues
 * answers per endpoint, starts MainActivity as a connected user, and reads back the tab's
 * StatefulView state and a compact string of its rows. Tabs are found as RecyclerFragments tagged
 * with their menu item id, so controller must be set before any helper runs. Clicks return the
 * next started intent, whose extras carry the web view URL, the raw URL and the title.
 */
package com.landaza.generic;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.landaza.generic.activity.LoginActivity;
import com.landaza.generic.activity.MainActivity;
import com.landaza.generic.activity.WebViewActivity;
import com.landaza.generic.fragment.RecyclerFragment;
import com.landaza.generic.manager.ConnectionManager;
import com.landaza.generic.manager.TimerRefreshManager;
import com.landaza.generic.ui.StatefulView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import static com.landaza.generic.ui.StatefulView.State.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class NewsCeTest extends AppTestBase {
    private static final int NEWS = R.id.tab_news, CE = R.id.tab_ce;
    private static final String HEADER = "{\"title\":\"H\",\"url\":\"http://h/a\"}";
    private static final String FLASHES = "[{\"title\":\"F1\",\"url\":\"http://h/b\"},{\"title\":\"F2\"}]";
    /**
     * These are the expected rows for HEADER plus FLASHES, each written as item id then title. The
     * header comes first as 0H, then the flashes as 1F1 and 2F2.
     */
    private static final String LIST = "0H 1F1 2F2";
    /**
     * Set by start(), or directly for a signed-out run; every helper below reads it, so it must be
     * set first.
     */
    private ActivityController<MainActivity> controller;

    private void start() {
        connect();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    private void show(int tab) {
        ((BottomNavigationView) controller.get().findViewById(R.id.main_navigation)).setSelectedItemId(tab);
    }

    private RecyclerFragment tab(int tab) {
        return (RecyclerFragment) controller.get().getSupportFragmentManager().findFragmentByTag(String.valueOf(tab));
    }

    private StatefulView view(int tab) {
        return tab(tab).getView().findViewById(R.id.stateful_view);
    }

    /** The rows on screen, each as its identifier and title. */
    private String rows(int tab) {
        RecyclerView list = tab(tab).getView().findViewById(R.id.recycler_view);
        StringBuilder rows = new StringBuilder();
        // The loop stops at once when the list is not shown, so a hidden list yields an empty
        // string that never matches a row list.
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows are joined by single spaces, and getChildItemId gives the adapter's id for the
            // row, so id 0 and title H make 0H.
            rows.append(i > 0 ? " " : "").append(list.getChildItemId(row))
                    .append(((TextView) row.findViewById(R.id.item_title)).getText());
        }
        return rows.toString();
    }

    private String title(int tab) {
        return ((TextView) view(tab).findViewById(R.id.stateful_title)).getText().toString();
    }

    /**
     * row is a child index among the laid-out rows, and the started activity is read from the
     * application's shadow rather than the activity's.
     */
    private Intent click(int tab, int row) {
        ((RecyclerView) tab(tab).getView().findViewById(R.id.recycler_view)).getChildAt(row).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    /** Starts the main screen with the news tab filled from the server. */
    private void startOnNews() throws Exception {
        answer("homepage", json(200, HEADER));
        answer("infoflashes", json(200, FLASHES));
        start();
        waitFor(() -> rows(NEWS).equals(LIST));
    }

    /**
     * A response that drops the connection at the start, so the call fails as if no server were
     * reachable.
     */
    private static MockResponse down() {
        return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START);
    }

    @Test
    public void newsListsHeaderAndFlashesOpensThemAndKeepsThemOnRecreation() throws Exception {
        startOnNews();
        assertEquals("http://h/a?token=token&info=applicationCe",
                click(NEWS, 0).getStringExtra("OpenWebViewUrlWithTokenIntent"));
        assertEquals("F1", click(NEWS, 1).getStringExtra("OpenWebViewTitleIntent"));

        // The server now answers 500, so the rows seen after recreation must have been kept across
        // it rather than reloaded.
        answer("homepage", json(500, ""));
        controller.recreate();
        waitFor(() -> rows(NEWS).equals(LIST));
    }

    @Test
    public void newsShowsErrorOnlyWithNothingAndReconnectsOn401OfEitherCall() throws Exception {
        // Only the homepage is answered, with 404; with nothing to show, the tab goes to ERROR
        // with the no-internet title and its image.
        answer("homepage", json(404, ""));
        start();
        waitFor(() -> view(NEWS).getState() == ERROR);
        assertEquals(app.getString(R.string.networking_noInternet_message), title(NEWS));
        assertTrue(view(NEWS).findViewById(R.id.stateful_image).isShown());

        answer("homepage", json(200, HEADER));
        // A manual refresh with the header answered gives just the header row, 0H.
        tab(NEWS).refreshData();
        waitFor(() -> rows(NEWS).equals("0H"));

        // Each call answers 401 first and 200 on its retry, and signin returns T2, which must end
        // up as the stored token.
        answer("homepage", json(401, ""), json(200, HEADER));
        answer("infoflashes", json(401, ""), json(200, FLASHES));
        answer("signin", json(200, "{\"token\":\"T2\"}"));
        tab(NEWS).refreshData();
        waitFor(() -> rows(NEWS).equals(LIST));
        assertEquals("T2", ConnectionManager.getToken(app));
    }

    @Test
    public void newsFailureKeepsDataAndToastsOnlyOnPullToRefresh() throws Exception {
        startOnNews();

        // The reload will fail. A plain refresh shows LOADING at once, yet it ends back on the
        // kept rows without a toast.
        answer("homepage", down());
        RecyclerFragment news = tab(NEWS);
        news.refreshData();
        assertEquals(LOADING, view(NEWS).getState());
        waitFor(() -> rows(NEWS).equals(LIST));
        assertNull(ShadowToast.getTextOfLatestToast());

        SwipeRefreshLayout swipe = news.getView().findViewById(R.id.swipe_refresh);
        // A refresh while the swipe spinner shows counts as pull-to-refresh. The state stays DATA,
        // and the failure ends in a toast once the spinner stops.
        swipe.setRefreshing(true);
        news.refreshData();
        assertEquals(DATA, view(NEWS).getState());
        waitFor(() -> !swipe.isRefreshing());
        assertEquals(app.getString(R.string.networking_noInternet_message), ShadowToast.getTextOfLatestToast());
        assertEquals(LIST, rows(NEWS));

        // Without an active network, the refresh still leaves the tab in DATA.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        news.refreshData();
        assertEquals(DATA, view(NEWS).getState());
        settle();
    }

    @Test
    public void newsIgnoresFlashesAnsweredAfterTheScreenIsLeft() throws Exception {
        answer("homepage", json(200, HEADER));
        // The 300 ms header delay holds the 401 back until the activity has been destroyed.
        answer("infoflashes", json(401, "").setHeadersDelay(300, TimeUnit.MILLISECONDS));
        start();
        waitFor(() -> {
            // takeRequest removes what it returns, so the homepage request is drained on the way
            // to the flashes one.
            RecordedRequest request = server.takeRequest(1, TimeUnit.MILLISECONDS);
            return request != null && request.getPath().equals("/api/infoflashes");
        });
        controller.pause().stop().destroy();
        settle();
        // The late 401 must not have signed the user out.
        assertTrue(ConnectionManager.isUserConnected(app));
    }

    @Test
    public void ceListsPagesOpensThemWithTokenAndKeepsThemOnRecreation() throws Exception {
        answer("cemenupages", json(200, "[{\"title\":\"P\",\"url\":\"http://h/p\"},{\"title\":\"Q\",\"url\":"
                + "\"http://h/q?x=1\"},{\"title\":\"R\",\"url\":\"http://h/r\",\"shouldPass\":true}]"));
        start();
        show(CE);
        waitFor(() -> rows(CE).equals("0P 1Q 2R"));
        String[] raw = {"http://h/p", "http://h/q?x=1", "http://h/r"};
        String[] sent = {"http://h/p?token=token&info=applicationCe", "http://h/q?x=1&token=token&info=applicationCe", raw[2]};
        Intent[] web = new Intent[3];
        for (int i = 0; i < 3; i++) {
            web[i] = click(CE, i);
            assertEquals(sent[i], web[i].getStringExtra("OpenWebViewUrlWithTokenIntent"));
            assertEquals(raw[i], web[i].getStringExtra("OpenWebViewUrlRawIntent"));
        }
        // The web view screen, built from Q's intent, takes its title from that intent and loads
        // the URL with the token added.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, web[1]).setup().get();
        assertEquals("Q", page.getTitle().toString());
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(sent[1], shadowOf(webView).getLastLoadedUrl());

        // As on the news tab, a failing server after recreation leaves only kept rows to show.
        answer("cemenupages", json(500, ""));
        controller.recreate();
        waitFor(() -> rows(CE).equals("0P 1Q 2R"));
    }

    @Test
    public void ceShowsErrorForNoPagesEmptyForAFailedAnswerAndLogsOutWhen401ReloginFails() throws Exception {
        // An empty page list gives ERROR, while the 500 below gives EMPTY with the unknown-error
        // title.
        answer("cemenupages", json(200, "[]"));
        start();
        show(CE);
        waitFor(() -> view(CE).getState() == ERROR);

        answer("cemenupages", json(500, ""));
        tab(CE).refreshData();
        waitFor(() -> view(CE).getState() == EMPTY);
        assertEquals(app.getString(R.string.error_unknown_message), title(CE));
        assertTrue(view(CE).findViewById(R.id.stateful_image).isShown());

        // A 401 whose re-sign-in also gets 401 signs the user out and opens LoginActivity.
        answer("cemenupages", json(401, ""));
        answer("signin", json(401, ""));
        tab(CE).refreshData();
        waitFor(() -> !ConnectionManager.isUserConnected(app));
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        // With the server shut down the request cannot connect, and the tab falls back to ERROR.
        server.shutdown();
        tab(CE).refreshData();
        waitFor(() -> view(CE).getState() == ERROR);
    }

    @Test
    public void returningConnectionReloadsOnlyAfterAFailedReload() throws Exception {
        answer("homepage", down());
        start();
        waitFor(() -> view(NEWS).getState() == ERROR);
        // Good answers are now queued, so any reload from here on would fill the list.
        answer("homepage", json(200, HEADER));
        answer("infoflashes", json(200, FLASHES));
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        // Kept so that the same network can be put back after it has been removed.
        NetworkInfo mobile = manager.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(manager);
        // A connectivity broadcast with no active network must not reload, so the tab stays in
        // ERROR.
        network.setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        assertEquals(ERROR, view(NEWS).getState());

        // Once the network is back, the same broadcast reloads, because the earlier load failed.
        network.setActiveNetworkInfo(mobile);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> rows(NEWS).equals(LIST));

        // Only the title turns into H2, since the other h letters in HEADER are lowercase. Had
        // this broadcast reloaded after a successful load, 0H2 would show.
        answer("homepage", json(200, HEADER.replace("H", "H2")));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        assertEquals(LIST, rows(NEWS));
    }

    @Test
    public void staleTabRefreshesWhenShownAgainOrResumed() throws Exception {
        startOnNews();
        answer("homepage", json(200, HEADER.replace("H", "H2")));
        // Switching away and back while the data is fresh must not reload, so H2 stays unseen.
        show(CE);
        show(NEWS);
        settle();
        assertEquals(LIST, rows(NEWS));

        // Reflection reaches the fragment's private refresh timer. A last update time of 0 makes
        // the data look stale without waiting.
        Field timer = RecyclerFragment.class.getDeclaredField("mTimerRefreshManager");
        timer.setAccessible(true);
        ((TimerRefreshManager) timer.get(tab(NEWS))).setLastUpdateTimestamp(0);
        show(CE);
        show(NEWS);
        waitFor(() -> rows(NEWS).equals("0H2 1F1 2F2"));

        // The same staleness also makes pause and resume reload, which brings back the original
        // header.
        answer("homepage", json(200, HEADER));
        ((TimerRefreshManager) timer.get(tab(NEWS))).setLastUpdateTimestamp(0);
        controller.pause().resume();
        waitFor(() -> rows(NEWS).equals(LIST));
    }

    @Test
    public void signedOutAccountTabAsksToSignIn() {
        // There is no connect() call here, so the account tab opens signed out.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        show(R.id.tab_account);
        StatefulView view = view(R.id.tab_account);
        assertEquals(NO_CONNECTION, view.getState());
        assertEquals(app.getString(R.string.login_signIn), title(R.id.tab_account));
        assertTrue(view.findViewById(R.id.stateful_subtitle).isShown());
        assertTrue(view.findViewById(R.id.stateful_button).isShown());
        assertFalse(view.findViewById(R.id.stateful_image).isShown());
    }
}
