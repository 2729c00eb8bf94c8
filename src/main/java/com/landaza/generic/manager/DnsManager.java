/*
 * Resolves named service URLs from the TXT records of one DNS name and keeps them in an in-memory
 * map. findUrlFromDns answers at once from that map when it can. It also starts a background
 * lookup on every call, and the parsed key-to-value result replaces the map. The callback hears
 * from the lookup only when the map had no value. The lookup runs in an AsyncTask over TCP with
 * retries, and onPostExecute delivers its result on the main thread.
 */
package com.landaza.generic.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.landaza.generic.R;
import com.landaza.generic.extensions.LookupExtKt;
import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.interfaces.RefreshDnsCallback;
import com.landaza.generic.utils.NetworkUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class DnsManager {
    public static final String SERVER_API_URL = "serverAPIUrl";
    public static final String SERVER_API_URL_ANONYMOUS = "serverAPIUrl_anonymous";
    public static final String SERVER_URL = "serverUrl";
    public static final String MEY_CLUB_URL = "meyclubUrl";
    public static final String ACCOUNT_CREATION_URL = "accountCreationUrl";
    public static final String MY_ACCOUNT_URL = "myAccountUrl";
    public static final String FORGET_PASSWORD_URL = "forgetPasswordUrl";

    /**
     * Retries after the first attempt, so a lookup that keeps returning no records runs 11 times
     * in all.
     */
    private static final int retryCount = 10;
    private static DnsManager instance;

    /**
     * Key-to-URL map from the last lookup that contained a requested key; it stays empty until
     * then.
     */
    private Map<String, String> cache = new HashMap<>();

    private DnsManager() {
    }

    public static DnsManager getInstance() {
        if (instance == null) {
            instance = new DnsManager();
        }
        return instance;
    }

    public void findUrlFromDns(final Context context, final String key, final GetUrlCallback callback) {
        // Records whether a cached URL was already delivered. The refresh then neither calls back
        // twice nor reports an error for a key the cache already answered.
        Boolean completionCalled = false;

        String cacheUrl = cache.get(key);
        if (!TextUtils.isEmpty(cacheUrl)) {
            completionCalled = true;
            callback.onUrlFound(cacheUrl);
        }

        final Boolean finalCompletionCalled = completionCalled;
        RefreshDnsCallback refreshDnsCallback = new RefreshDnsCallback() {
            @Override
            public void onRefreshFinished(Map<String, String> dns) {
                if (dns.containsKey(key) && !TextUtils.isEmpty(dns.get(key))) {
                    // The whole map is replaced, so keys absent from the new lookup drop out of
                    // the cache.
                    updateCache(dns);

                    if (!finalCompletionCalled) {
                        callback.onUrlFound(dns.get(key));
                    }
                } else {
                    if (!finalCompletionCalled) {
                        // With a network, the error says the key is missing from the DNS name;
                        // without one, a no-internet message is used.
                        if (NetworkUtils.isConnected(context)) {
                            callback.onError(context.getString(R.string.dns_missing_url, key, "config-site.example"));
                        } else {
                            callback.onError(context.getString(R.string.networking_noInternet_message));
                        }
                    }
                }
            }
        };

        new DnsSpotifyAsyncTask(refreshDnsCallback).execute(new Pair<>(context, "config-site.example"));
    }

    private void updateCache(Map<String, String> newCache) {
        cache = newCache;
    }

    /**
     * Turns the TXT records of the name in the pair into a map. A null name or a null lookup
     * result gives an empty map, which findUrlFromDns treats as a missing key.
     */
    private static class DnsSpotifyAsyncTask extends AsyncTask<Pair<Context, String>, Void, Map<String, String>> {
        RefreshDnsCallback mRefreshDnsCallback;

        DnsSpotifyAsyncTask(RefreshDnsCallback refreshDnsCallback) {
            mRefreshDnsCallback = refreshDnsCallback;
        }

        @Override
        protected Map<String, String> doInBackground(Pair<Context, String>... params) {
            String search_string = params[0].second;
            if (search_string == null) {
                return new HashMap<>();
            }

            List<String> dnsValues = lookupForTXT(params[0].first, search_string, retryCount);
            if (dnsValues == null) {
                return new HashMap<>();
            }

            Map<String, String> dns = new HashMap<>();

            // After quotes are stripped, each record is read as key|value. "a|b" gives a mapped to
            // b, and a record without | gives the key with an empty value. Text after a second |
            // is dropped, and a bare | splits into no parts and is only logged.
            for (String string : dnsValues) {
                // remove quotes
                String[] dnsValue = string.replace("\"", "").split("\\|");
                if (dnsValue.length < 1) {
                    Log.e("DNS", "Incorrect record format : " + string);
                } else if (dnsValue.length < 2) {
                    dns.put(dnsValue[0], "");
                } else {
                    dns.put(dnsValue[0], dnsValue[1]);
                }
            }

            return dns;
        }

        @Override
        protected void onPostExecute(Map<String, String> dns) {
            super.onPostExecute(dns);

            mRefreshDnsCallback.onRefreshFinished(dns);
        }

        /**
         * Looks up the TXT records of the given name, retrying while none are found and count is above zero
         */
        private List<String> lookupForTXT(Context context, String input, int count) {
            Log.i("DNS", "performLookup for " + input);
            // Names of three characters or fewer are rejected without a query, and null is
            // returned.
            if (input.length() <= 3) {
                Log.e("DNS", "error: Query must be at least 3 chars or more");
                return null;
            }
            List<String> records = new ArrayList<>();

            // Each attempt uses its own Cache, which is cleared once the attempt ends.
            Cache cache = new Cache();
            try {
                Lookup lookup = new Lookup(input, Type.TXT);
                SimpleResolver simpleResolver = new SimpleResolver();
                simpleResolver.setTCP(true);
                lookup.setCache(cache);
                lookup.setResolver(simpleResolver);

                LookupExtKt.prepare(lookup, context);

                Record[] lookupRecord = lookup.run();

                Log.i("DNS", "Number of records found: " + lookupRecord.length);
                for (Record record : lookupRecord) {
                    Log.i("DNS", record.rdataToString());
                    records.add(record.rdataToString());
                }
            } catch (TextParseException tpe) {
                Log.i("DNS", "TextParseException: " + tpe.toString());
            } catch (UnknownHostException uhe) {
                Log.i("DNS", "Resolver not found: " + uhe.toString());
            } catch (Exception e) {
                Log.i("DNS", "UnknownException: " + e.getMessage());
            }

            cache.clearCache();

            // Example with count 10: empty results recurse with 9, 8 and so on down to 0. The call
            // with 0 returns its empty list instead of retrying.
            if (records.isEmpty() && count > 0) {
                return lookupForTXT(context, input, count - 1);
            } else {
                return records;
            }
        }
    }
}
