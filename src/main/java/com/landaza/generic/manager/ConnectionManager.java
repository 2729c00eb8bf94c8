/*
 * Keeps the signed-in session in default shared preferences: the username, the SHA-512 password
 * hash and the token. Sync managers build their auth header from getBearerToken. On a 401 they
 * call tryReconnect, which signs in again with the stored credentials and saves the new token
 * before the request is retried. Logout wipes the stored session, cancels running syncs, deletes
 * local data and can reopen the login screen.
 */
package com.landaza.generic.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.batch.android.Batch;
import com.batch.android.PushNotificationType;
import com.landaza.generic.BuildConfig;
import com.landaza.generic.activity.LoginActivity;
import com.landaza.generic.interfaces.GetRetrofitCallback;
import com.landaza.generic.interfaces.ReconnectionInterface;
import com.landaza.generic.model.LoginBody;
import com.landaza.generic.model.LoginResponse;
import com.landaza.generic.realm.RealmManager;
import com.landaza.generic.service.MyRetrofit;
import com.landaza.generic.service.RestService;
import com.landaza.generic.utils.LoggerUtils;

import java.util.EnumSet;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ConnectionManager {

	public static final String USER_CONNECTION_CHANGED = "User.logged.out";

	public static String getBearerToken(Context context) {
		return "Bearer " + getToken(context);
	}

	public static String getToken(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("key.Token", "");
	}

	public static String getUsername(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("key.Username", "");
	}


	public static String getPasswordSHA512(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("key.Password.sha512", "");
	}

	public static boolean isUserConnected(Context context) {
		// Only the token decides the signed-in state; the username and hash are not checked.
		return (!TextUtils.isEmpty(getToken(context)));
	}
	
	public static boolean isConnectionMandatory(Context context) {
		// Defaults to true when the flag has never been stored.
		return (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key.Connection.Mandatory", true));
	}

	public static void logOut(Activity activity) {
		logOutWithoutShowingLoginPage(activity);

		// Session data is wiped before the login screen opens. NEW_TASK with CLEAR_TASK then
		// removes every existing activity, so Back cannot return to a signed-in screen.
		openLoginAndClearStack(activity);
	}

	public static void openLoginAndClearStack(Context context) {
		Intent intent = new Intent(context, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}

    public static void logOutWithoutShowingLoginPage(Activity activity) {
        // The delete also removes key.User.TimeStamp and key.Order.TimeStamp, so the next sign-in
        // syncs both managers from timestamp 0.
        deleteConnectionData(activity);
        // Cancelling sets each manager's request id to null, so responses still in flight end as
        // canceled instead of saving data for the old session.
        UserSyncManager.getInstance().cancelAllRequest();
        if (BuildConfig.SUPPORT_MY_ORDER) {
            OrderSyncManager.getInstance().cancelAllRequest();
        }
        TicketDownloadManager.removeDownloadedFiled(activity);
        RealmManager.deleteAll();

        Batch.Push.setNotificationsType(EnumSet.of(PushNotificationType.NONE));

        // removeAllCookies exists from Lollipop on; older versions use removeAllCookie.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(null);
        } else {
            CookieManager.getInstance().removeAllCookie();
        }
    }

	public static void saveConnectionData(Context context, String username, String passwordSHA512, String token) {
		// Only the password hash is stored, and tryReconnect sends that hash to sign in again.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("key.Username", username).putString("key.Password.sha512", passwordSHA512).putString("key.Token", token).apply();
	}

	private static void deleteConnectionData(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().remove("key.Username").remove("key.Password.sha512").remove("key.Token").remove("key.User.TimeStamp").remove("key.Order.TimeStamp").apply();
	}

	/**
	 * Each path calls completion once. onSuccess follows a successful response with a body.
	 * onFailure follows an error status, a network failure or an error from MyRetrofit.
	 */
	public static void tryReconnect(final Context context, final ReconnectionInterface completion) {
		final String username = getUsername(context);
		final String passwordSHA512 = getPasswordSHA512(context);

		MyRetrofit.getInstance(context, new GetRetrofitCallback() {
			@Override
			public void onSuccess(Retrofit retrofit) {
				retrofit.create(RestService.class).signIn(new LoginBody(username, passwordSHA512)).enqueue(new Callback<LoginResponse>() {
					@Override
					public void onResponse(@NonNull Call<LoginResponse> call, @NonNull Response<LoginResponse> response) {
						LoggerUtils.logCallAndResponse(call, response);
						if (response.isSuccessful() && response.body() != null) {
							// The new token is saved before onSuccess, so a retried request reads
							// it through getBearerToken.
							saveConnectionData(context, username, passwordSHA512, response.body().getToken());
							completion.onSuccess();
						} else {
							completion.onFailure();
						}
					}

					@Override
					public void onFailure(@NonNull Call<LoginResponse> call, @NonNull Throwable t) {
						LoggerUtils.logCallAndThrowable(call, t);
						completion.onFailure();
					}
				});
			}

			@Override
			public void onFailure(String error) {
				// The MyRetrofit error text is shown to the user as well as reported to
				// completion.
				Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
				completion.onFailure();
			}
		});
	}
}
