/*
 * Hands out one ApiService for the current baseUrl and rebuilds it only when baseUrl has changed.
 * Answers are posted to the main looper, so under Robolectric they run only when that looper is
 * idled.
 */
package com.welmetix.mkmarketing.retrofit

import android.os.Handler
import android.os.Looper
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    /** The API server's address: by default its stand-in on this machine. */
    var baseUrl: String = "http://localhost:8080/"

    private var service: ApiService? = null
    private var serviceUrl: String? = null

    fun getService(): ApiService {
        // Both fields start null, so the first call always builds a service. Later calls reuse it
        // until baseUrl changes, for example when a test moves it to a new port.
        if (serviceUrl != baseUrl) {
            val mainThread = Handler(Looper.getMainLooper())
            service = Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                // Answers come on the main thread, as on a device, wherever Retrofit runs.
                .callbackExecutor { mainThread.post(it) }
                .build()
                .create(ApiService::class.java)
            serviceUrl = baseUrl
        }
        return service!!
    }
}
