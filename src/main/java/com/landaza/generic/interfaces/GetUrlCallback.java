/*
 * Result of a DNS URL lookup: the URL found for a key, or an error text.
 */
package com.landaza.generic.interfaces;

public interface GetUrlCallback {
    void onUrlFound(String url);

    void onError(String error);
}
