/*
 * Stores, in one Preferences DataStore, which sessions a principal has seen and the activity value
 * last seen for each. The store is reached through a process-wide singleton. `state` rebuilds a
 * `SeenState` on every DataStore emission by sorting keys by prefix. `markSeen` overwrites one
 * session's entry. `seedIfNeeded` bulk-writes entries once per computer scope, then sets a flag so
 * that later calls leave the stored values alone.
 */
package com.zallaro.remote.data.seen

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class SeenStore private constructor(
    private val dataStore: DataStore<Preferences>,
) {
    /**
     * Seeded flags that are not true and seen values that are not strings are dropped instead of
     * failing the mapping; the prefix is stripped so the keys match the helper-built scope and
     * session keys.
     */
    val state: Flow<SeenState> = dataStore.data.map { preferences ->
        SeenState(
            seededScopes = preferences.asMap()
                .filterKeys { it.name.startsWith(SEEDED_PREFIX) }
                .filterValues { it == true }
                .keys
                .map { it.name.removePrefix(SEEDED_PREFIX) }
                .toSet(),
            seen = preferences.asMap()
                .filterKeys { it.name.startsWith(SEEN_PREFIX) }
                .mapValues { (_, value) -> value as? String }
                .mapNotNull { (key, value) -> value?.let { key.name.removePrefix(SEEN_PREFIX) to it } }
                .toMap(),
        )
    }

    /**
     * Writes unconditionally, so a later or earlier activity value replaces whatever was stored,
     * including seeded values.
     */
    suspend fun markSeen(principalKey: String, sessionKey: String, activityAt: String) {
        dataStore.edit { preferences ->
            preferences[seenKey(remoteSeenSessionStateKey(principalKey, sessionKey))] = activityAt
        }
    }

    suspend fun seedIfNeeded(principalKey: String, computerId: String, entries: Map<String, String>) {
        val scopeKey = remoteSeenComputerScopeKey(principalKey, computerId)
        dataStore.edit { preferences ->
            val seededKey = seededKey(scopeKey)
            // The check and the writes share one edit transaction, so concurrent seed calls for
            // the same scope write the entries at most once.
            if (preferences[seededKey] == true) return@edit
            entries.forEach { (sessionKey, activityAt) ->
                preferences[seenKey(remoteSeenSessionStateKey(principalKey, sessionKey))] = activityAt
            }
            // The flag is set in the same edit as the entries, so if the edit fails, the scope
            // stays unseeded and a later call retries.
            preferences[seededKey] = true
        }
    }

    private fun seenKey(stateKey: String): Preferences.Key<String> =
        stringPreferencesKey(SEEN_PREFIX + stateKey)

    private fun seededKey(scopeKey: String): Preferences.Key<Boolean> =
        booleanPreferencesKey(SEEDED_PREFIX + scopeKey)

    companion object {
        private const val SEEN_PREFIX = "seen_v2_"
        private const val SEEDED_PREFIX = "seeded_v2_"

        @Volatile
        private var instance: SeenStore? = null

        // Double-checked locking: the volatile read skips the lock once an instance exists, and
        // `applicationContext` keeps the singleton from holding an activity.
        fun get(context: Context): SeenStore =
            instance ?: synchronized(this) {
                instance ?: SeenStore(context.applicationContext.seenDataStore).also { instance = it }
            }
    }
}
