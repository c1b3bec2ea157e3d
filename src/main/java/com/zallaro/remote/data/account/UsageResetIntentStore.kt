/*
 * Persists one usage-reset intent per principal, subscription and reset type in private
 * SharedPreferences, as JSON. getOrCreate hands back the saved intent when one decodes, so a
 * retried apply reuses its idempotency key; otherwise it stores a new one before returning it.
 * clear removes the entry once the reset is settled. All methods are synchronized, and the
 * companion keeps one instance per process.
 */
package com.zallaro.remote.data.account

import android.content.Context
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.Json

/**
 * Keeps the idempotency key of a usage reset until the server has settled it, one intent per
 * principal, subscription and reset type, so a retried apply replays the same key.
 */
internal class UsageResetIntentStore private constructor(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Synchronized so two concurrent calls for the same key cannot each create a different
     * idempotency key.
     */
    @Synchronized
    fun getOrCreate(principalKey: String, subscriptionId: Int, type: UsageResetType): UsageResetIntent {
        val key = intentKey(principalKey, subscriptionId, type.wireValue)
        // A stored value that fails to decode is treated as absent, and the new intent below
        // overwrites it.
        prefs.getString(key, null)
            ?.let { raw -> runCatching { json.decodeFromString(UsageResetIntent.serializer(), raw) }.getOrNull() }
            ?.let { return it }
        val intent = UsageResetIntent(
            principalKey = principalKey,
            subscriptionId = subscriptionId,
            resetType = type.wireValue,
            idempotencyKey = UUID.randomUUID().toString(),
            createdAt = Instant.now().toString(),
        )
        // commit writes synchronously, and check throws IllegalStateException when the write
        // fails, so a key is never returned without being saved first.
        check(prefs.edit().putString(key, json.encodeToString(UsageResetIntent.serializer(), intent)).commit()) {
            "usage reset intent could not be saved"
        }
        return intent
    }

    /** Removes the intent only while it still holds the same idempotency key. */
    @Synchronized
    fun clear(intent: UsageResetIntent) {
        val key = intentKey(intent.principalKey, intent.subscriptionId, intent.resetType)
        val stored = prefs.getString(key, null)
            ?.let { raw -> runCatching { json.decodeFromString(UsageResetIntent.serializer(), raw) }.getOrNull() }
        // An absent or undecodable entry is also removed; a stored intent with a different
        // idempotency key is newer and is left alone.
        if (stored == null || stored.idempotencyKey == intent.idempotencyKey) {
            check(prefs.edit().remove(key).commit()) { "usage reset intent could not be cleared" }
        }
    }

    /**
     * Each part is length-prefixed so different splits cannot collide, e.g. ("ab", 7, "x") gives
     * "2:ab1:71:x".
     */
    private fun intentKey(principalKey: String, subscriptionId: Int, resetType: String): String =
        listOf(principalKey, subscriptionId.toString(), resetType).joinToString("") { "${it.length}:$it" }

    companion object {
        private const val PREFS_NAME = "dim_remote_usage_reset_intents"
        private val json = Json { ignoreUnknownKeys = true }

        @Volatile
        private var instance: UsageResetIntentStore? = null

        /**
         * Double-checked locking on the volatile field; the application context is kept so no
         * activity is retained.
         */
        fun get(context: Context): UsageResetIntentStore =
            instance ?: synchronized(this) {
                instance ?: UsageResetIntentStore(context.applicationContext).also { instance = it }
            }
    }
}
