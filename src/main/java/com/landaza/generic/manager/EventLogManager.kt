package com.landaza.generic.manager

import android.util.Log

/**
 * The app's usage events, written to the log.
 */
object EventLogManager {
    fun logOrdersPdfViewed(file: String) = log("orders_pdf_viewed", file)

    fun logWorkCouncilWebsite(url: String) = log("work_council_website", url)

    private fun log(event: String, value: String) {
        Log.i("EVENT", "$event: $value")
    }
}
