/*
 * Receives the DNS string map once a refresh has finished.
 */
package com.landaza.generic.interfaces;

import java.util.Map;

public interface RefreshDnsCallback {
    void onRefreshFinished(Map<String, String> dns);
}
