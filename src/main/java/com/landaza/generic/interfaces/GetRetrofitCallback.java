/*
 * Result of MyRetrofit.getInstance: a built Retrofit, or the error text from the URL lookup.
 */
package com.landaza.generic.interfaces;

import retrofit2.Retrofit;

public interface GetRetrofitCallback {
    void onSuccess(Retrofit retrofit);

    void onFailure(String errorString);
}
