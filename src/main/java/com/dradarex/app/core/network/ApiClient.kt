package com.dradarex.app.core.network

import android.content.Context
import com.dradarex.app.BuildConfig
import com.dradarex.app.core.security.DeviceEnvironmentDetector
import com.dradarex.app.core.security.KeystoreManager
import com.dradarex.app.core.storage.SecurePreferences
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    private const val TAG = "ApiClient"
    private var apiService: DradarexApiService? = null
    private const val DEFAULT_BASE_URL = "https://backend-tunnel.example"
    private var baseUrl = DEFAULT_BASE_URL

    /**
     * Retrieves the singleton DradarexApiService instance, initializing the HTTP client
     * interceptor pipeline on first access:
     * Auth interceptor -> Logging interceptor -> HTTP services
     */
    fun getService(context: Context): DradarexApiService {
        // The first check skips the lock once a service exists. The second, inside the lock, stops
        // two threads from both building one.
        return apiService ?: synchronized(this) {
            // Only the application context is kept, so the cached service holds no Activity.
            apiService ?: buildService(context.applicationContext).also { apiService = it }
        }
    }

    private fun buildService(context: Context): DradarexApiService {
        val securePrefs = SecurePreferences(context)
        val keystore = KeystoreManager(context)
        val deviceDetector = DeviceEnvironmentDetector(context)

        val authInterceptor = AuthInterceptor(securePrefs, keystore, deviceDetector)

        val loggingInterceptor = HttpLoggingInterceptor().apply {
            // Only log request and response bodies in debug builds
            level = if (BuildConfig.DEBUG) {
                HttpLoggingInterceptor.Level.BODY
            } else {
                HttpLoggingInterceptor.Level.NONE
            }
        }

        // Auth runs before logging, so logged requests include the injected headers.
        val client = OkHttpClient.Builder()
            .addInterceptor(authInterceptor)
            .addInterceptor(loggingInterceptor)
            // Timeouts: connect 15s, read/write 30s
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()

        // A base URL stored for debugging (a backend on this machine) replaces the default.
        val rawBaseUrl = securePrefs.getDebugBaseUrl()?.takeIf { BuildConfig.DEBUG && it.isNotBlank() } ?: DEFAULT_BASE_URL
        baseUrl = rawBaseUrl
        val normalizedBaseUrl = if (rawBaseUrl.endsWith("/")) rawBaseUrl else "$rawBaseUrl/"

        val retrofit = Retrofit.Builder()
            .baseUrl(normalizedBaseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        return retrofit.create(DradarexApiService::class.java)
    }

    /**
     * Executes a startup health check on the configured backend URL.
     * Logs a warning if the backend returns an error status or is unreachable.
     */
    suspend fun performStartupHealthCheck(service: DradarexApiService): Boolean {
        // Network and parsing exceptions are caught and return false instead of failing startup.
        return try {
            val response = service.checkHealth()
            if (response.isSuccessful) {
                val body = response.body()
                android.util.Log.i(TAG, "Backend health check succeeded: ${body?.status}")
                true
            } else {
                android.util.Log.w(TAG, "⚠️ [HEALTH CHECK WARNING] Configured backend URL ($baseUrl) returned HTTP ${response.code()}!")
                false
            }
        } catch (e: Exception) {
            android.util.Log.w(TAG, "⚠️ [HEALTH CHECK WARNING] Configured backend URL ($baseUrl) is unreachable: ${e.message}")
            false
        }
    }
}
