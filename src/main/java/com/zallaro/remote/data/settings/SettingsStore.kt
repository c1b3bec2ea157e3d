/*
 * Keeps settings in a preferences DataStore and exposes theme and language as flows that re-map on
 * each data change, with writes going through suspend setters. The theme is also mirrored into a
 * separate SharedPreferences file so that startupThemeMode can read it without suspending. Model
 * selections are JSON strings under a key built from the endpoint id. One process-wide instance is
 * handed out by get.
 */
package com.zallaro.remote.data.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

private val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "dim_remote_settings")

/**
 * Theme, language and the last model picked per endpoint for new sessions. The theme is mirrored
 * into plain preferences so the window theme can be read before any content loads.
 */
class SettingsStore(context: Context) {
    private val dataStore = context.applicationContext.settingsDataStore
    private val startupPrefs = context.applicationContext
        .getSharedPreferences(STARTUP_PREFS_NAME, Context.MODE_PRIVATE)

    // Theme is stored by enum name while language is stored by storageValue, and each fromStorage
    // falls back to SYSTEM.
    val themeMode: Flow<ThemeMode> = dataStore.data.map { ThemeMode.fromStorage(it[KEY_THEME_MODE]) }

    val appLanguage: Flow<AppLanguage> = dataStore.data.map { AppLanguage.fromStorage(it[KEY_APP_LANGUAGE]) }

    // Reads the mirror under the same key name, "theme_mode", and returns SYSTEM if the mirror was
    // never written.
    fun startupThemeMode(): ThemeMode = ThemeMode.fromStorage(startupPrefs.getString(KEY_THEME_MODE.name, null))

    fun syncStartupThemeMode(mode: ThemeMode) {
        // apply updates the in-memory prefs at once and writes to disk in the background.
        startupPrefs.edit().putString(KEY_THEME_MODE.name, mode.name).apply()
    }

    suspend fun setThemeMode(mode: ThemeMode) {
        dataStore.edit { it[KEY_THEME_MODE] = mode.name }
        // The mirror is updated only after the DataStore edit returns, so a failed edit leaves it
        // unchanged.
        syncStartupThemeMode(mode)
    }

    suspend fun setAppLanguage(language: AppLanguage) {
        dataStore.edit { it[KEY_APP_LANGUAGE] = language.storageValue }
    }

    /** Null endpoints have no stored choice; unreadable stored values count as none. */
    suspend fun newSessionModelSelection(endpointId: String?): NewSessionModelSelection? {
        if (endpointId.isNullOrBlank()) return null
        // first() reads a single snapshot instead of observing later changes.
        val raw = dataStore.data.first()[modelSelectionKey(endpointId)] ?: return null
        // Malformed JSON or missing fields make decoding throw, and runCatching turns that into
        // null.
        return runCatching { Json.decodeFromString(NewSessionModelSelection.serializer(), raw) }.getOrNull()
    }

    suspend fun setNewSessionModelSelection(endpointId: String?, providerId: String, modelId: String) {
        // Null or blank ids drop the write silently, matching the reader, which returns null for
        // them.
        if (endpointId.isNullOrBlank()) return
        val raw = Json.encodeToString(NewSessionModelSelection.serializer(), NewSessionModelSelection(providerId, modelId))
        dataStore.edit { it[modelSelectionKey(endpointId)] = raw }
    }

    // For example, endpoint "abc" maps to key "new_session_model_abc".
    private fun modelSelectionKey(endpointId: String) = stringPreferencesKey(MODEL_SELECTION_PREFIX + endpointId)

    companion object {
        private const val STARTUP_PREFS_NAME = "dim_remote_startup"
        private const val MODEL_SELECTION_PREFIX = "new_session_model_"
        private val KEY_THEME_MODE = stringPreferencesKey("theme_mode")
        private val KEY_APP_LANGUAGE = stringPreferencesKey("app_language")

        @Volatile
        private var instance: SettingsStore? = null

        // Double-checked locking with the volatile field creates one instance, and the context
        // passed to later calls is ignored.
        fun get(context: Context): SettingsStore =
            instance ?: synchronized(this) {
                instance ?: SettingsStore(context.applicationContext).also { instance = it }
            }
    }
}
