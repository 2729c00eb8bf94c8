/*
 * Decides the first screen at launch. A connected user goes straight to MainActivity. Otherwise a
 * Retrofit instance is obtained asynchronously and the server is asked whether login is mandatory.
 * The answer is saved to default preferences and chooses LoginActivity or MainActivity. Every
 * failure shows a dialog that either reruns the flow or closes the screen.
 */
package com.landaza.generic.activity

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager

import com.landaza.generic.R
import com.landaza.generic.interfaces.GetRetrofitCallback
import com.landaza.generic.manager.ConnectionManager
import com.landaza.generic.model.NeedConnectionResponse
import com.landaza.generic.service.MyRetrofit
import com.landaza.generic.service.RestService
import com.landaza.generic.utils.LoggerUtils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

class SplashScreenActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleSplashScreenFlow()
    }

    override fun onResume() {
        super.onResume()
        checkAppVersion()
    }

    /**
     * Called from onCreate and again from the retry button, so every retry starts over from the
     * local connection check.
     */
    private fun handleSplashScreenFlow() {
        if (ConnectionManager.isUserConnected(this)) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        } else {
            // Failing to build the Retrofit instance is handled the same way as a network failure.
            MyRetrofit.getInstance(this, object : GetRetrofitCallback {
                override fun onSuccess(retrofit: Retrofit) = checkConnectionFlag(retrofit.create(RestService::class.java))
                override fun onFailure(errorString: String) = showRetryDialog()
            })
        }
    }

    /**
     * Both HTTP error codes and transport failures end in the retry dialog; only a successful
     * response saves the flag and redirects.
     */
    private fun checkConnectionFlag(restService: RestService) =
            restService.needAccountConnection().enqueue(object : Callback<NeedConnectionResponse> {
                override fun onResponse(call: Call<NeedConnectionResponse>, response: Response<NeedConnectionResponse>) {
                    LoggerUtils.logCallAndResponse(call, response)
                    if (response.isSuccessful) {
                        val isMandatoryConnection = response.body()!!.isConnectionMandatory
                        saveValueToPrefs(isMandatoryConnection)
                        redirectUser(isMandatoryConnection)
                    } else showRetryDialog()
                }

                override fun onFailure(call: Call<NeedConnectionResponse>, t: Throwable) = showRetryDialog()
            })

    /**
     * finish() runs after startActivity so the splash leaves the back stack; true opens
     * LoginActivity, false opens MainActivity.
     */
    private fun redirectUser(needConnection: Boolean) =
            startActivity(if (needConnection) Intent(this, LoginActivity::class.java)
            else Intent(this, MainActivity::class.java)).also { finish() }

    /**
     * apply() writes asynchronously, so the redirect does not wait on disk.
     */
    private fun saveValueToPrefs(isConnectionMandatory: Boolean) =
            PreferenceManager.getDefaultSharedPreferences(this)
                    .edit()
                    .putBoolean("key.Connection.Mandatory", isConnectionMandatory)
                    .apply()

    /**
     * Non-cancelable, so retry and quit are the only ways out.
     */
    private fun showRetryDialog() =
            AlertDialog.Builder(this)
                    .setMessage(R.string.networking_noInternet_message)
                    .setPositiveButton(R.string.alert_dialog_retry) { _, _ -> handleSplashScreenFlow() }
                    .setNegativeButton(R.string.splash_screen_quit) { _, _ -> finish() }
                    .setCancelable(false)
                    .create()
                    .show()
}
