/*
 * Groups static logging hooks, callable from Java, that take a Retrofit call with either its
 * response or its failure throwable.
 */
package com.landaza.generic.utils

import retrofit2.Call
import retrofit2.Response

object LoggerUtils {
    @Suppress("UNUSED_PARAMETER")
    @JvmStatic
    fun <T1, T2> logCallAndResponse(call: Call<T1>, response: Response<T2>) {
    }

    @Suppress("UNUSED_PARAMETER")
    @JvmStatic
    fun <T1> logCallAndThrowable(call: Call<T1>, throwable: Throwable) {
    }
}
