/*
 * Persists four user settings in a Preferences DataStore file and exposes them as AppSettings.
 * Reads go through settingsFlow, which fills absent keys with defaults. Each setter writes one key
 * through an atomic edit, after which settingsFlow emits the updated settings.
 */
package com.dalvatec.app.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.dalvatec.app.data.model.AppSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Declared at top level so the delegate yields one DataStore per process for this file name; a
 * second DataStore over the same file would fail.
 */
val Context.appSettingsDataStore: DataStore<Preferences> by preferencesDataStore("app_settings")

class AppSettingsRepository(private val context: Context) {

    val settingsFlow: Flow<AppSettings> = context.appSettingsDataStore.data.map { prefs ->
        AppSettings(
            defaultQuality = prefs[KEY_QUALITY] ?: "auto",
            autoNext = prefs[KEY_AUTO_NEXT] ?: true,
            autoSkipIntro = prefs[KEY_AUTO_SKIP_INTRO] ?: false,
            darkTheme = prefs[KEY_DARK_THEME] ?: true,
        )
    }

    // Returns the current snapshot by taking the first emission, then stops collecting.
    suspend fun getSettings(): AppSettings = settingsFlow.first()

    suspend fun setDefaultQuality(quality: String) {
        context.appSettingsDataStore.edit { prefs -> prefs[KEY_QUALITY] = quality }
    }

    suspend fun setAutoNext(enabled: Boolean) {
        context.appSettingsDataStore.edit { prefs -> prefs[KEY_AUTO_NEXT] = enabled }
    }

    suspend fun setDarkTheme(dark: Boolean) {
        context.appSettingsDataStore.edit { prefs -> prefs[KEY_DARK_THEME] = dark }
    }

    suspend fun setAutoSkipIntro(enabled: Boolean) {
        context.appSettingsDataStore.edit { prefs -> prefs[KEY_AUTO_SKIP_INTRO] = enabled }
    }

    // The key name strings are what is stored on disk, so renaming one makes previously saved
    // values read back as defaults.
    companion object {
        private val KEY_QUALITY = stringPreferencesKey("default_quality")
        private val KEY_AUTO_NEXT = booleanPreferencesKey("auto_next")
        private val KEY_AUTO_SKIP_INTRO = booleanPreferencesKey("auto_skip_intro")
        private val KEY_DARK_THEME = booleanPreferencesKey("dark_theme")
    }
}
