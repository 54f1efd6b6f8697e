package com.dradarex.app.core.security

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PublicKey

/**
 * The device's identity: an EC key pair kept in the AndroidKeyStore, made on first use. The
 * fingerprint is the SHA-256 of its public key, so it stays the same across logouts and data
 * clears for as long as the key exists.
 */
class KeystoreManager(@Suppress("UNUSED_PARAMETER") context: Context) {

    // One lock for all instances: two first uses at once must not make two different key pairs.
    private fun publicKey(): PublicKey = synchronized(KeystoreManager::class.java) {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        if (!keyStore.containsAlias(DEVICE_KEY_ALIAS)) {
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE).apply {
                initialize(
                    KeyGenParameterSpec.Builder(
                        DEVICE_KEY_ALIAS,
                        KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
                    ).setDigests(KeyProperties.DIGEST_SHA256).build()
                )
            }.generateKeyPair()
        }
        keyStore.getCertificate(DEVICE_KEY_ALIAS).publicKey
    }

    // Read once per instance: AuthInterceptor asks on every request, and the key never changes.
    private val encodedPublicKey by lazy { Base64.encodeToString(publicKey().encoded, Base64.NO_WRAP) }
    private val fingerprint by lazy { SecurityUtils.sha256Hex(encodedPublicKey) }

    fun getPublicKeyBase64(): String = encodedPublicKey

    fun getDeviceFingerprint(): String = fingerprint

    companion object {
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val DEVICE_KEY_ALIAS = "dradarex_device_key"
    }
}
