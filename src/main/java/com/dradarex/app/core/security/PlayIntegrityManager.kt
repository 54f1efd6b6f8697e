package com.dradarex.app.core.security

import android.content.Context
import android.util.Base64
import com.dradarex.app.BuildConfig
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest
import java.security.MessageDigest
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Requests a Play Integrity token bound to a request. The API wants a URL-safe Base64 nonce of
 * 16 to 500 bytes, so the caller's bytes are bound through their SHA-256.
 */
class PlayIntegrityManager(private val context: Context) {

    suspend fun requestIntegrityToken(nonce: ByteArray): String {
        val request = IntegrityTokenRequest.builder()
            .setNonce(
                Base64.encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(nonce),
                    Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
                )
            )
            .setCloudProjectNumber(BuildConfig.PLAY_INTEGRITY_PROJECT_NUMBER.toLong())
            .build()
        val task = IntegrityManagerFactory.create(context.applicationContext).requestIntegrityToken(request)
        return suspendCancellableCoroutine { cont ->
            // Completed on the caller's thread, not posted to the main looper.
            task.addOnCompleteListener({ it.run() }) { done ->
                if (done.isSuccessful) cont.resume(done.result.token())
                else cont.resumeWithException(done.exception ?: IllegalStateException("Integrity request failed"))
            }
        }
    }
}
