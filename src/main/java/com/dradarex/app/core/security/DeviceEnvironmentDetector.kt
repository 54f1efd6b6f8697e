package com.dradarex.app.core.security

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import com.google.gson.Gson
import java.io.File

/**
 * Collects the device environment signals that AuthInterceptor sends in x-device-signals; the
 * backend weighs them.
 */
class DeviceEnvironmentDetector(private val context: Context) {

    fun collectSignalsJson(): String = Gson().toJson(
        mapOf(
            "rooted" to SU_PATHS.any { File(it).exists() },
            "emulator" to (Build.FINGERPRINT.startsWith("generic") || Build.HARDWARE.contains("goldfish") ||
                Build.HARDWARE.contains("ranchu") || Build.PRODUCT.contains("sdk")),
            "debuggable" to (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0),
            "sdk_int" to Build.VERSION.SDK_INT
        )
    )

    companion object {
        private val SU_PATHS = listOf("/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su")
    }
}
