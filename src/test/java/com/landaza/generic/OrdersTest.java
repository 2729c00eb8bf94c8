/*
 * Tests the order sync and the files tab against a mock server. Orders are built as JSON pages,
 * MainActivity is started and the files tab opened. The tests then check the requests sent, the
 * orders in RealmManager, and the tab's rows, sticky headers, states and ticket views. The sync
 * asks for pages of 100 orders and sends the timestamp from an earlier X-server-timestamp header,
 * which it keeps under key.Order.TimeStamp. calls() drains all recorded requests, so each call
 * sees only those made since the previous one.
 */
package com.landaza.generic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landaza.generic.activity.*;
import com.landaza.generic.manager.BaseSyncManager;
import com.landaza.generic.manager.ConnectionManager;
import com.landaza.generic.manager.OrderSyncManager;
import com.landaza.generic.manager.TicketDownloadManager;
import com.landaza.generic.manager.UserSyncManager;
import com.landaza.generic.realm.RealmManager;
import com.landaza.generic.ui.StatefulView;
import com.landaza.generic.ui.StatefulView.State;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static com.landaza.generic.manager.BaseSyncManager.SyncStatus.FAILED;
import static com.landaza.generic.manager.BaseSyncManager.SyncStatus.IN_PROGRESS;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class OrdersTest extends AppTestBase {
    /**
     * Built with the test instance but set up only by start() or by a test's own setup(), so
     * helpers that read main.get() need one of those first.
     */
    private final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);

    private static String order(String no, String name, String... products) {
        // Builds one order as single-quoted JSON. For example, order("2", "", "{'label':'Opera'}")
        // gives number 2, an empty name, date d2, url u2 and one product.
        return "{'orderNumber':'" + no + "','name':'" + name + "','date':'d" + no + "','url':'u" + no + "','products':[" + String.join(",", products) + "]}";
    }

    private static String[] many(String prefix, int n) {
        // Makes n orders numbered prefix0 to prefix(n-1), each with one product p, so many("a",
        // 100) fills exactly one page of size=100.
        String[] orders = new String[n];
        for (int i = 0; i < n; i++) orders[i] = order(prefix + i, "", "{'label':'p'}");
        return orders;
    }

    private static MockResponse orders(String timestamp, String... orders) {
        // Single quotes become double quotes only here, which makes the whole page valid JSON.
        // orders("1") gives an empty commandes list with timestamp 1, and a null timestamp leaves
        // the header out.
        MockResponse page = json(200, ("{'commandes':[" + String.join(",", orders) + "]}").replace('\'', '"'));
        return timestamp == null ? page : page.addHeader("X-server-timestamp", timestamp);
    }

    private void showOrders() throws Exception {
        connect();
        // Order 1 has two products and order 2 has one, so the tab lists three product rows.
        answer("orders", orders("1", order("1", "Séjour", "{'label':'Téléphérique'}", "{'label':'Luge'}"), order("2", "", "{'label':'Opera'}")));
        start();
        waitFor(() -> rows().size() == 3);
    }

    private void start() {
        // Setup alone starts an order sync, as the second run in
        // syncPagesAndResumesFromTheLastTimestamp shows, and the click then selects the files tab.
        main.setup().get().findViewById(R.id.tab_files).performClick();
    }

    private View tab() {
        return main.get().getSupportFragmentManager().findFragmentByTag("" + R.id.tab_files).getView();
    }

    private RecyclerView list() {
        return tab().findViewById(R.id.recycler_view);
    }

    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) titles.add(text(list().getChildAt(i), R.id.order_title));
        return titles;
    }

    private View header(int position) {
        // Asks the sticky header decoration, which is the list's first item decoration, for the
        // header view of an adapter position.
        return ((StickyRecyclerHeadersDecoration) list().getItemDecorationAt(0)).getHeaderView(list(), position);
    }

    private ViewGroup tickets() {
        return list().getChildAt(0).findViewById(R.id.order_tickets);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private State state() {
        return ((StatefulView) tab().findViewById(R.id.stateful_view)).getState();
    }

    private void pull() throws Exception {
        pull(tab());
        waitFor(() -> OrderSyncManager.getInstance().getSyncStatus() != IN_PROGRESS);
    }

    private List<String> calls(String path) throws Exception {
        List<String> calls = new ArrayList<>();
        // A zero timeout drains every recorded request, including those for other paths. The regex
        // then strips the orders prefix (its dot also matches ?) and Bearer, so
        // /api/orders?size=100&page=2&timestamp=0 sent with Bearer new reads 2&timestamp=0 new.
        for (RecordedRequest r; (r = server.takeRequest(0, TimeUnit.SECONDS)) != null; )
            if (r.getPath().startsWith(path)) calls.add((r.getPath() + " " + r.getHeader("Authorization")).replaceAll("/api/orders.size=100&page=|Bearer ", ""));
        return calls;
    }

    @Test
    public void syncPagesAndResumesFromTheLastTimestamp() throws Exception {
        connect();
        // Page 1 is full at 100 orders, so page 2 follows. Its 401 triggers signin and a retry
        // with the new token, and the short 50-order page ends the sync.
        answer("orders", orders("5", many("a", 100)), json(401, ""), orders("7", many("b", 50)));
        answer("signin", json(200, "{\"token\":\"new\"}"));
        start();
        // The stored timestamp becomes 7, from the header of the last page, not 5 from page 1.
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app).getLong("key.Order.TimeStamp", 0) == 7);
        // Every page of one sync sends the timestamp that sync started with, here 0.
        assertEquals(asList("1&timestamp=0 token", "2&timestamp=0 token", "2&timestamp=0 new"), calls("/api/orders"));

        answer("orders", orders("8", many("c", 100)), orders("8", many("d", 100)), orders("9")); // 200: page 3 empty
        // Setting up a second main screen starts the next sync from the stored timestamp 7.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app).getLong("key.Order.TimeStamp", 0) == 9);
        assertEquals(asList("1&timestamp=7 new", "2&timestamp=7 new", "3&timestamp=7 new"), calls("/api/orders"));
        // 100 + 50 + 100 + 100 = 350, so this incremental sync added to the store rather than
        // replacing it.
        assertEquals(350, RealmManager.getOrders().size());
    }

    @Test
    public void syncsEndFailedWhenReLoginAfter401Fails() throws Exception {
        answer("user", json(401, ""));
        answer("orders", json(401, ""));
        answer("signin", json(401, ""));
        MainActivity activity = main.setup().get();
        for (BaseSyncManager<?> sync : asList(UserSyncManager.getInstance(), OrderSyncManager.getInstance())) {
            // Called inside the loop because the previous round leaves the user signed out.
            connect();
            sync.synchronize(activity, false, null);
            waitFor(() -> sync.getSyncStatus() == FAILED);
            assertFalse(ConnectionManager.isUserConnected(app));
        }
    }

    @Test
    public void tabListsProductsUnderOrderHeaders() throws Exception {
        showOrders();
        assertEquals(asList("Téléphérique", "Luge", "Opera"), rows());
        View header = header(2);
        // Order 1's header shows its name, Séjour. Unnamed order 2 falls back to Commande n°2,
        // followed by its date d2.
        assertEquals("Séjour Commande n°2 d2", text(header(1), R.id.order_header_title) + " " + text(header, R.id.order_header_title) + " " + text(header, R.id.order_header_date));
        // Both products of order 1 share one header view.
        assertEquals(header(0), header(1));
        header.performClick();
        Intent web = shadowOf(main.get()).getNextStartedActivity();
        // A header click opens the order's URL u2 in the web view, with the token parameters added
        // after ?.
        assertEquals(WebViewActivity.class.getName() + " u2?token=token&info=applicationCe", web.getComponent().getClassName() + " " + web.getStringExtra("OpenWebViewUrlWithTokenIntent"));

        // forced: from 0, the store emptied on page 1 only
        answer("orders", orders("2", many("x", 100)), orders("3", order("y", "", "{'label':'y'}")));
        pull();
        // The first entry is still the sync from showOrders. The pull then fetches pages 1 and 2
        // from timestamp 0, although the first sync answered timestamp 1.
        assertEquals(asList("1&timestamp=0 token", "1&timestamp=0 token", "2&timestamp=0 token"), calls("/api/orders"));
        // 100 + 1 = 101, so the two original orders are gone.
        assertEquals(101, RealmManager.getOrders().size());
        // The rows follow the new store, so Luge, a product of the old order 1, disappears.
        waitFor(() -> !rows().isEmpty() && !rows().contains("Luge"));

        answer("orders", json(500, ""));
        pull();
        // A failed pull with rows on screen shows a toast and keeps the tab in DATA.
        assertEquals(app.getString(R.string.networking_noInternet_message), ShadowToast.getTextOfLatestToast());
        assertEquals(State.DATA, state());
    }

    @Test
    public void tabShowsLoadingThenEmptyOrError() throws Exception {
        connect();
        List<State> seen = new ArrayList<>();
        BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reads the state in a later main-looper task, after this update has been handled,
                // so each entry is what the tab shows once the update has taken effect.
                new Handler(context.getMainLooper()).post(() -> seen.add(state()));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, new IntentFilter(OrderSyncManager.ORDER_SYNC_UPDATE));
        // An empty page without a timestamp header; this first sync records LOADING, then ERROR.
        answer("orders", orders(null));
        start();
        waitFor(() -> seen.size() == 2);
        // An empty page with a timestamp ends in EMPTY and shows the no-orders title.
        answer("orders", orders("1"));
        pull();
        assertEquals(app.getString(R.string.myFiles_noData), text(tab(), R.id.stateful_title));
        answer("orders", json(500, ""));
        pull();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Each sync sends two updates. The pulls keep the previous state at their first update,
        // then end EMPTY for the timestamped empty page and ERROR for the 500.
        assertEquals(asList(State.LOADING, State.ERROR, State.ERROR, State.EMPTY, State.EMPTY, State.ERROR), seen);
        // Unlike the 500 in tabListsProductsUnderOrderHeaders, which came with rows on screen,
        // this failure shows no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchFoldsCaseAndAccents() throws Exception {
        showOrders();
        main.get().findViewById(R.id.search_button).performClick();
        TextView query = main.get().findViewById(R.id.search_src_text);
        // Matching ignores case and accents, so TELEPH finds Téléphérique.
        query.setText("TELEPH");
        waitFor(() -> rows().equals(asList("Téléphérique")));
        // A query matching an order name, Séjour, lists all of that order's products.
        query.setText("sejour");
        waitFor(() -> rows().equals(asList("Téléphérique", "Luge")));
        query.setText("opéra");
        waitFor(() -> rows().equals(asList("Opera")));
        query.setText("zut");
        waitFor(() -> tab().findViewById(R.id.search_place_holder).isShown());
        assertEquals("Aucun résultat pour \"zut\"", text(tab(), R.id.search_text_view));
        query.setText("");
        waitFor(() -> rows().size() == 3 && !tab().findViewById(R.id.search_place_holder).isShown());

        query.setText("opera");
        // After recreation, both the filter and the open search field with its text come back.
        main.recreate();
        waitFor(() -> rows().equals(asList("Opera")));
        query = main.get().findViewById(R.id.search_src_text);
        assertTrue(query.isShown());
        assertEquals("opera", query.getText().toString());
    }

    @Test
    public void ticketsDownloadOnceAndOpenTheSlider() throws Exception {
        connect();
        // The ticket URLs point at the mock server, where the t endpoint answers with PDF-like
        // content.
        String t1 = server.url("/api/t?1").toString(), t2 = server.url("/api/t?2").toString();
        answer("t", json(200, "%PDF-1.4"));
        answer("orders", orders("1", order("1", "S", "{'label':'Ski','downloadEBilletsUrls':['" + t1 + "','" + t2 + "']}")));
        start();
        waitFor(() -> rows().size() == 1 && tickets().getChildCount() == 2);
        pull();
        // Two syncs saw the same two tickets, yet only two downloads were made, one per ticket.
        assertEquals(2, calls("/api/t").size());

        tickets().getChildAt(1).performClick();
        Intent slider = shadowOf(main.get()).getNextStartedActivity();
        String file = TicketDownloadManager.getTicketFile(app, t2).getPath();
        // The slider receives every ticket of the product in order, and an EVENT log records the
        // clicked file.
        assertEquals(asList(TicketDownloadManager.getTicketFile(app, t1).getPath(), file), slider.getStringArrayListExtra("Intent.filePaths"));
        assertEquals("orders_pdf_viewed: " + file, ShadowLog.getLogsForTag("EVENT").get(0).msg);
        ViewPager pager = Robolectric.buildActivity(PdfSliderActivity.class, slider).setup().get().findViewById(R.id.pdf_pager);
        assertEquals(2, pager.getAdapter().getCount());
        // The pager opens on index 1, the ticket that was clicked.
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void notConnectedShowsLoginWithoutSearch() throws Exception {
        start();
        settle();
        assertEquals(State.NO_CONNECTION, state());
        assertFalse(((Toolbar) main.get().findViewById(R.id.action_bar)).getMenu().findItem(R.id.item_search).isVisible());
        tab().findViewById(R.id.stateful_button).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
