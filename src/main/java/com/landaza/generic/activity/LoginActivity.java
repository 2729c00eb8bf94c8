/*
 * Signs a user in. The button hashes the password, MyRetrofit supplies a Retrofit instance, and
 * RestService's signIn call is sent with a LoginBody. A successful response with a body stores the
 * username, hash and returned token through ConnectionManager before the screen leaves. Any other
 * response, a network failure or a failure to build Retrofit only shows a toast.
 */
package com.landaza.generic.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.landaza.generic.R;
import com.landaza.generic.interfaces.GetRetrofitCallback;
import com.landaza.generic.manager.ConnectionManager;
import com.landaza.generic.model.LoginBody;
import com.landaza.generic.model.LoginResponse;
import com.landaza.generic.service.MyRetrofit;
import com.landaza.generic.service.RestService;
import com.landaza.generic.utils.LoggerUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Signs in with a username and the SHA-512 of the password, then opens the main screen, or
 * returns RESULT_OK to a caller that asked for a result.
 */
public class LoginActivity extends BaseActivity {
    private EditText mUsername;
    private EditText mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle(R.string.login_signIn);
        mUsername = findViewById(R.id.login_username);
        mPassword = findViewById(R.id.login_password);
        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the username is trimmed; the password is hashed exactly as typed, spaces
                // included, so the same input always gives the same hash.
                signIn(mUsername.getText().toString().trim(), sha512(mPassword.getText().toString()));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkAppVersion();
    }

    private void signIn(final String username, final String passwordSHA512) {
        MyRetrofit.getInstance(this, new GetRetrofitCallback() {
            @Override
            public void onSuccess(Retrofit retrofit) {
                retrofit.create(RestService.class).signIn(new LoginBody(username, passwordSHA512)).enqueue(new Callback<LoginResponse>() {
                    @Override
                    public void onResponse(@NonNull Call<LoginResponse> call, @NonNull Response<LoginResponse> response) {
                        LoggerUtils.logCallAndResponse(call, response);
                        // A successful status with no body counts as refused, since there is no
                        // token to store.
                        if (response.isSuccessful() && response.body() != null) {
                            // Saved before onSignedIn, so MainActivity's isUserConnected check and
                            // the syncs it starts already see the new connection.
                            ConnectionManager.saveConnectionData(LoginActivity.this, username, passwordSHA512, response.body().getToken());
                            onSignedIn();
                        } else {
                            Toast.makeText(LoginActivity.this, R.string.login_refused_message, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<LoginResponse> call, @NonNull Throwable t) {
                        LoggerUtils.logCallAndThrowable(call, t);
                        Toast.makeText(LoginActivity.this, R.string.networking_noInternet_message, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onFailure(String errorString) {
                Toast.makeText(LoginActivity.this, errorString, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The main screen starts the syncs of a connected user.
     */
    private void onSignedIn() {
        // getCallingActivity is non-null only when this screen was started for a result, as
        // MainActivity's callLoginForResult does. That caller gets RESULT_OK and restarts its own
        // syncs, so no second main screen is opened.
        if (getCallingActivity() != null) {
            setResult(RESULT_OK);
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }

    /**
     * Hex-encodes the SHA-512 digest of the UTF-8 bytes. The 64 bytes become 128 lowercase
     * characters, each padded to two digits, so 0x0a gives "0a" and the byte -1 is formatted
     * unsigned as "ff".
     */
    static String sha512(String password) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-512").digest(password.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // An unavailable algorithm is rethrown unchecked, so sign-in fails at once instead of
            // sending an empty or partial hash.
            throw new IllegalStateException(e);
        }
    }
}
