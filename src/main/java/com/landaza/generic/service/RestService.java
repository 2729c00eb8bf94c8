/*
 * Retrofit interface for the app's endpoints, with paths relative to the base URL MyRetrofit
 * picks. The calls after sign-in take the Authorization header value as their first argument; user
 * and orders also send a timestamp, and orders asks for one page of a given size.
 */
package com.landaza.generic.service;

import com.landaza.generic.model.CeMenuPage;
import com.landaza.generic.model.HomePageHeader;
import com.landaza.generic.model.InfoFlash;
import com.landaza.generic.model.LoginBody;
import com.landaza.generic.model.LoginResponse;
import com.landaza.generic.model.NeedConnectionResponse;
import com.landaza.generic.model.OrderResponse;
import com.landaza.generic.model.User;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The app's API. The syncs read the X-server-timestamp header of user and orders answers.
 */
public interface RestService {
    /**
     * Sent without an Authorization header; the answer says whether an account is required.
     */
    @GET("needAccountConnection")
    Call<NeedConnectionResponse> needAccountConnection();

    /**
     * Gson serialises LoginBody's fields into the JSON body.
     */
    @POST("signin")
    Call<LoginResponse> signIn(@Body LoginBody loginBody);

    /**
     * The bearer string is sent as the header value unchanged, so it must already hold the full
     * value the server expects; the answer is a JSON array of users.
     */
    @GET("user")
    Call<List<User>> getUser(@Header("Authorization") String bearer, @Query("timestamp") long timestamp);

    /**
     * size and page go into the query string, so size 20 and page 0 add size=20&page=0 along with
     * the timestamp.
     */
    @GET("orders")
    Call<OrderResponse> getOrder(@Header("Authorization") String bearer, @Query("size") int size, @Query("page") int page, @Query("timestamp") long timestamp);

    @GET("homepage")
    Call<HomePageHeader> getHomePage(@Header("Authorization") String bearer);

    /**
     * The answer is a JSON array of flash items.
     */
    @GET("infoflashes")
    Call<List<InfoFlash>> getInfoFlashes(@Header("Authorization") String bearer);

    /**
     * The answer is a JSON array of menu pages.
     */
    @GET("cemenupages")
    Call<List<CeMenuPage>> getCeMenuPages(@Header("Authorization") String bearer);
}
