/*
 * Keeps this device's WireGuard identity and server-issued tunnel settings in private shared
 * preferences, encrypting each secret value with an AES-GCM key held in the Android keystore.
 * Every write passes through encrypt and every read through decrypt, and both fetch or create the
 * same keystore key through encryptionKey. getOrCreateIdentity and saveDeviceConfiguration fill
 * the stored values, and loadDeviceConfiguration reads the tunnel settings back. The device
 * identifier is the one value stored unencrypted.
 */
package com.garnofen.tvallstreamvpn.vpn

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.garnofen.tvallstreamvpn.data.DeviceRegistrationResponseDto
import com.wireguard.crypto.KeyPair
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.util.UUID
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Calls can come in any order, because each getter creates what it needs on first use.
 */
class WireGuardIdentityStore(context: Context) {

    private val preferences = context.applicationContext.getSharedPreferences(
        PREFERENCES,
        Context.MODE_PRIVATE
    )

    fun getOrCreatePrivateKey(): String {
        return getOrCreateIdentity().privateKey
    }

    fun getOrCreatePublicKey(): String {
        return getOrCreateIdentity().publicKey
    }

    fun getOrCreateDeviceIdentifier(): String {
        // The identifier is made once and then reused. apply() writes in the background, so the
        // new value is returned at once, before it reaches disk.
        return preferences.getString(DEVICE_IDENTIFIER, null) ?: run {
            val value = "android-${UUID.randomUUID()}"
            preferences.edit().putString(DEVICE_IDENTIFIER, value).apply()
            value
        }
    }

    fun saveDeviceConfiguration(configuration: DeviceRegistrationResponseDto) {
        preferences.edit()
            .putString(DEVICE_ID, encrypt(configuration.deviceId))
            .putString(DEVICE_STATUS, encrypt(configuration.status))
            .putString(DEVICE_ADDRESS, encrypt(configuration.address))
            .putString(DEVICE_ENDPOINT, encrypt(configuration.endpoint))
            .putString(SERVER_PUBLIC_KEY, encrypt(configuration.serverPublicKey))
            .putString(DNS_SERVERS, encrypt(configuration.dnsServers.joinToString(",")))
            .apply()
    }

    /**
     * Returns null when any needed value is missing, fails to decrypt, or has an endpoint that is
     * not allowed, so callers get either a full configuration or none.
     */
    fun loadDeviceConfiguration(): WireGuardDeviceConfiguration? {
        val address = preferences.getString(DEVICE_ADDRESS, null)
            ?.let { decrypt(it) }
            ?: return null
        val endpoint = preferences.getString(DEVICE_ENDPOINT, null)
            ?.let { decrypt(it) }
            ?: return null
        val host = endpoint.substringBeforeLast(':')
        if (host == "localhost" || host == "127.0.0.1" || !endpoint.endsWith(":51820")) {
            // Reject loopback endpoints and any port other than 51820.
            return null
        }

        val serverPublicKey = preferences.getString(SERVER_PUBLIC_KEY, null)
            ?.let { decrypt(it) }
            ?: return null
        // An empty saved list is stored as "", which splits to [""]. The blank filter turns that
        // into an empty list rather than null.
        val dns = preferences.getString(DNS_SERVERS, null)
            ?.let { decrypt(it) }
            ?.split(',')
            ?.filter { it.isNotBlank() }
            ?: return null

        return WireGuardDeviceConfiguration(
            address = address,
            endpoint = endpoint,
            serverPublicKey = serverPublicKey,
            dnsServers = dns
        )
    }

    fun getOrCreateIdentity(): WireGuardIdentity {
        val privateKey = preferences.getString(PRIVATE_KEY_VALUE, null)?.let(::decrypt)
        val publicKey = preferences.getString(PUBLIC_KEY_VALUE, null)?.let(::decrypt)
        // A new pair is made if either half is missing or unreadable. Both halves are written in one
        // edit, so they are saved together.
        if (privateKey != null && publicKey != null) {
            return WireGuardIdentity(privateKey, publicKey)
        }

        // Each KeyPair() call makes a fresh key pair. Both halves are stored as Base64 text.
        val keyPair = KeyPair()
        val identity = WireGuardIdentity(
            privateKey = keyPair.privateKey.toBase64(),
            publicKey = keyPair.publicKey.toBase64()
        )
        preferences.edit()
            .putString(PRIVATE_KEY_VALUE, encrypt(identity.privateKey))
            .putString(PUBLIC_KEY_VALUE, encrypt(identity.publicKey))
            .apply()
        return identity
    }

    /**
     * The keystore is loaded again on each call. The AES key is generated only when the alias is
     * missing, so every later encrypt and decrypt uses the same key until the keystore entry is
     * lost.
     */
    private fun encryptionKey(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

        val keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            ANDROID_KEYSTORE
        )
        keyGenerator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build()
        )
        return keyGenerator.generateKey()
    }

    private fun encrypt(value: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, encryptionKey())
        val encrypted = cipher.doFinal(value.toByteArray(StandardCharsets.UTF_8))
        // Encrypting the same text twice gives different stored strings, because the IV differs
        // each time.
        return Base64.encodeToString(cipher.iv + encrypted, Base64.NO_WRAP)
    }

    /**
     * Stored values are Base64 of IV followed by ciphertext with its tag, so the first
     * GCM_IV_LENGTH bytes are the IV. A payload shorter than that throws; a tag that fails to verify
     * under the current key (a new key after the old one was lost) returns null, as a missing value.
     */
    private fun decrypt(value: String): String? {
        val payload = Base64.decode(value, Base64.NO_WRAP)
        val iv = payload.copyOfRange(0, GCM_IV_LENGTH)
        val encrypted = payload.copyOfRange(GCM_IV_LENGTH, payload.size)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // GCM needs the same IV at decryption, so the one saved with the value is passed back in.
        cipher.init(
            Cipher.DECRYPT_MODE,
            encryptionKey(),
            GCMParameterSpec(GCM_TAG_LENGTH, iv)
        )
        // Only a tag mismatch becomes null. Other cipher failures still throw to the caller.
        return try {
            String(cipher.doFinal(encrypted), StandardCharsets.UTF_8)
        } catch (e: AEADBadTagException) {
            null
        }
    }

    companion object {
        private const val PREFERENCES = "wireguard_identity"
        private const val PRIVATE_KEY_VALUE = "encrypted_private_key"
        private const val PUBLIC_KEY_VALUE = "encrypted_public_key"
        private const val DEVICE_IDENTIFIER = "device_identifier"
        private const val DEVICE_ID = "encrypted_device_id"
        private const val DEVICE_STATUS = "encrypted_device_status"
        private const val DEVICE_ADDRESS = "encrypted_device_address"
        private const val DEVICE_ENDPOINT = "encrypted_device_endpoint"
        private const val SERVER_PUBLIC_KEY = "encrypted_server_public_key"
        private const val DNS_SERVERS = "encrypted_dns_servers"
        /**
         * Renaming this alias would lead to a new key, and earlier stored values would then
         * decrypt to null.
         */
        private const val KEY_ALIAS = "tvallstream_wireguard_identity_key"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        /**
         * The tag length is in bits, as GCMParameterSpec expects, while the IV length is in bytes.
         */
        private const val GCM_TAG_LENGTH = 128
        private const val GCM_IV_LENGTH = 12
    }
}
