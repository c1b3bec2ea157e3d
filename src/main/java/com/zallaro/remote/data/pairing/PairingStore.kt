/*
 * Holds a single Pairing in encrypted shared preferences, with one entry for each field. A single
 * process-wide instance is built lazily from the application context under a lock. save writes all
 * four fields in one edit, and load returns null unless every field is present. As a result, a
 * cleared or partly written store reads as unpaired.
 */
package com.zallaro.remote.data.pairing

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Encrypted persistence for a single pairing. Uses [EncryptedSharedPreferences]
 * so the private key material is protected by the Android Keystore.
 */
class PairingStore private constructor(private val prefs: SharedPreferences) {

    fun save(pairing: Pairing) {
        // apply updates the in-memory map at once and writes to disk in the background, so a load
        // straight after sees the new values.
        prefs.edit()
            .putString(KEY_RELAY_URL, pairing.relayUrl)
            .putString(KEY_CHANNEL_ID, pairing.channelId)
            .putString(KEY_AGENT_PUBKEY, pairing.agentPubKeyB64)
            .putString(KEY_OUR_PRIVKEY, pairing.ourPrivateKeyB64)
            .apply()
    }

    fun load(): Pairing? {
        // Any missing entry makes the result null rather than a partial Pairing.
        val relayUrl = prefs.getString(KEY_RELAY_URL, null) ?: return null
        val channelId = prefs.getString(KEY_CHANNEL_ID, null) ?: return null
        val agentPub = prefs.getString(KEY_AGENT_PUBKEY, null) ?: return null
        val ourPriv = prefs.getString(KEY_OUR_PRIVKEY, null) ?: return null
        return Pairing(relayUrl, channelId, agentPub, ourPriv)
    }

    /**
     * Reads and decrypts all four values on each call, so it follows the same all-fields rule as
     * load.
     */
    fun isPaired(): Boolean = load() != null

    /**
     * Removes every entry in this preferences file, not just the four keys save writes.
     */
    fun clear() = prefs.edit().clear().apply()

    companion object {
        private const val PREFS_NAME = "dim_remote_pairing"
        private const val KEY_RELAY_URL = "relayUrl"
        private const val KEY_CHANNEL_ID = "channelId"
        private const val KEY_AGENT_PUBKEY = "agentPubKeyB64"
        private const val KEY_OUR_PRIVKEY = "ourPrivateKeyB64"

        // Volatile lets the unlocked first read in get see an instance fully published by another
        // thread.
        @Volatile
        private var instance: PairingStore? = null

        fun get(context: Context): PairingStore {
            // The second null check inside the lock stops two threads that both passed the first
            // check from each building a store.
            return instance ?: synchronized(this) {
                instance ?: run {
                    // Keeping only the application context means the singleton never holds on to
                    // an Activity.
                    val appContext = context.applicationContext
                    val prefs = buildPrefs(appContext)
                    PairingStore(prefs).also { instance = it }
                }
            }
        }

        private fun buildPrefs(appContext: Context): SharedPreferences {
            val masterKey = MasterKey.Builder(appContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()

            // Keys use deterministic AES256_SIV so entries can still be looked up by name, while
            // values use AES256_GCM.
            return EncryptedSharedPreferences.create(
                appContext,
                PREFS_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        }
    }
}
