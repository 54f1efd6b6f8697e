/*
 * STAND-IN for Google Play's integrity service, absent under Robolectric (the real library answers
 * "Play Store not found"). This shadow of IntegrityManagerFactory.create, registered by the run in
 * robolectric.properties, hands the app's real PlayIntegrityManager a manager whose token carries
 * the request's nonce and cloud project number, as the real token does inside its signed payload.
 */
package com.dradarex.stubs

import android.content.Context
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.integrity.IntegrityManager
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest
import com.google.android.play.core.integrity.IntegrityTokenResponse
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(IntegrityManagerFactory::class)
class ShadowIntegrityManagerFactory {
    companion object {
        @JvmStatic
        @Implementation
        fun create(context: Context): IntegrityManager = IntegrityManager { request: IntegrityTokenRequest ->
            val payload = """{"nonce":"${request.nonce()}","cloudProjectNumber":${request.cloudProjectNumber()},"package":"${context.packageName}"}"""
            val token = "stub-integrity." + Base64.encodeToString(payload.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
            Tasks.forResult(object : IntegrityTokenResponse() {
                override fun token() = token
                override fun showDialog(activity: android.app.Activity, code: Int): Task<Int> = Tasks.forResult(0)
            })
        }
    }
}
