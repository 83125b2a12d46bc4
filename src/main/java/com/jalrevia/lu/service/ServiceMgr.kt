package com.jalrevia.lu.service

import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * As a Kotlin object this is built once on first access, so all callers share one client and
 * service.
 */
object ServiceMgr {
    private val okHttpClient: OkHttpClient
    val luService: LuService

    init {
        val builder = OkHttpClient.Builder()
        // Java may pass a null message, which is logged as an empty line.
        val interceptor = HttpLoggingInterceptor(HttpLoggingInterceptor.Logger {
            Log.d("OKIO", it ?: "")
        })
        // Bodies carry session ids, so only request lines and status codes are logged
        interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC)
        builder.addInterceptor(interceptor)
        okHttpClient = builder.build()
        luService = Retrofit.Builder()
            // The system property lu.service.url points the app at another backend, such as the
            // stand-in server on this machine.
            .baseUrl(System.getProperty("lu.service.url") ?: "https://www.service.example")
            .addConverterFactory(GsonConverterFactory.create())
            .client(okHttpClient)
            .build()
            .create(LuService::class.java)
    }
}
