/*
 * Starts the app process and checks the backend once at launch. On a background coroutine it gets
 * a service from ApiClient for the application context and runs a startup health check. Only a log
 * line records the result, so nothing else waits on it.
 */
package com.dradarex.app

import android.app.Application
import android.util.Log
import com.dradarex.app.core.network.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class DradarexApplication : Application() {

    /**
     * SupervisorJob stops one failed child from cancelling the others. Nothing here cancels the
     * scope, so it lasts as long as the process.
     */
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "Initializing Dradarex Application...")
        
        // Asynchronous health check on startup
        applicationScope.launch {
            val apiService = ApiClient.getService(this@DradarexApplication)
            val isHealthy = ApiClient.performStartupHealthCheck(apiService)
            if (isHealthy) {
                Log.i(TAG, "Backend connectivity verified on startup.")
            } else {
                Log.w(TAG, "⚠️ Backend connectivity check failed or timed out on startup.")
            }
        }
    }

    companion object {
        private const val TAG = "DradarexApplication"
    }
}
