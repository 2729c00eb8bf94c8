/*
 * Shared setup for the app tests. Before each test it resets the two sync manager singletons,
 * installs a dispatcher that serves the answers queued with answer(), and starts MockWebServer on
 * a fixed port; after each test it shuts the server down. Subclasses queue answers before they
 * trigger the app. They then use waitFor or settle to run main-looper tasks while the app's
 * network threads reply.
 */
package com.landaza.generic;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.landaza.generic.manager.DnsManager;

import com.landaza.generic.manager.OrderSyncManager;
import com.landaza.generic.manager.UserSyncManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app against a local server at the address the tests' DNS records name
 * (stubs/dns-test.conf): each path answers with the responses queued for it, the last one
 * again and again; any other path answers 404.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected final MockWebServer server = new MockWebServer();
    protected final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Deque<MockResponse>> answers = new HashMap<>();

    @Before
    public void startServer() throws Exception {
        // Clearing the static ourInstance field through reflection makes each test get new sync
        // managers instead of ones left over from a previous test.
        for (Class<?> sync : new Class<?>[]{UserSyncManager.class, OrderSyncManager.class}) {
            java.lang.reflect.Field instance = sync.getDeclaredField("ourInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Locks the same map as answer(), because dispatch runs on the server's threads
                // while the test thread queues answers.
                synchronized (answers) {
                    // encodedPath leaves out the query, so "/api/user?timestamp=5" is served from
                    // the "/api/user" queue.
                    Deque<MockResponse> queue = answers.get(request.getRequestUrl().encodedPath());
                    if (queue == null) return new MockResponse().setResponseCode(404);
                    // With queued answers [A, B, C], successive requests get A, then B, then C for
                    // every request after that.
                    return queue.size() > 1 ? queue.poll() : queue.peek();
                }
            }
        });
        // The port is fixed because the app finds the server's address through DNS, so the port
        // cannot be chosen at random.
        server.start(Integer.getInteger("test.api.port", 18080));
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * Replaces any earlier queue for the same path, which is how a test changes answers partway
     * through.
     */
    protected void answer(String path, MockResponse... responses) {
        synchronized (answers) {
            Deque<MockResponse> queue = new ArrayDeque<>();
            for (MockResponse response : responses) queue.add(response);
            answers.put("/api/" + path, queue);
        }
    }

    protected static MockResponse json(int code, String body) {
        return new MockResponse().setResponseCode(code).setBody(body);
    }

    /**
     * Stores a username, a password hash and a token, so the app treats the user as connected.
     */
    protected void connect() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key.Username", "marie")
                .putString("key.Password.sha512", "hash").putString("key.Token", "token").commit();
    }

    /**
     * Starts the tab's pull-to-refresh as a swipe does.
     */
    protected static void pull(View tab) throws Exception {
        SwipeRefreshLayout swipe = tab.findViewById(R.id.swipe_refresh);
        // mListener is private, so it is read by reflection. setRefreshing(true) does not call the
        // listener itself, which is why onRefresh is called directly afterwards.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /**
     * DnsManager's cache of the DNS configuration, which outlives each test.
     */
    @SuppressWarnings("unchecked")
    protected static Map<String, String> dnsCache() throws Exception {
        Field cache = DnsManager.class.getDeclaredField("cache");
        cache.setAccessible(true);
        // The field is read from the singleton instance, so entries put or cleared here stay in
        // effect for later tests unless a test restores them.
        return (Map<String, String>) cache.get(DnsManager.getInstance());
    }

    /**
     * Lets the main looper and the network run until the condition holds, failing after 10 s.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // 500 rounds of 20 ms give the 10-second limit. idle() runs tasks posted to the main
        // looper, including callbacks from background network threads, and the condition is
        // checked after each idle.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("condition not met");
    }

    /**
     * Lets the app's answers arrive for a while, for checks that nothing more happens.
     */
    protected static void settle() throws Exception {
        // 25 rounds of 20 ms, about half a second, with no condition to stop early.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
