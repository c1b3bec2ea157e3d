package com.zallaro.remote.data.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The file name keys existing data on disk. The top-level delegate keeps one DataStore per process
 * for that file.
 */
private val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "dim_remote_settings")
