@file:JvmName("AppSettingsRepositoryKt")

package com.dalvatec.app.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Delegate shares one DataStore per process, as required per file.
 */
val Context.appSettingsDataStore: DataStore<Preferences> by preferencesDataStore("app_settings")
