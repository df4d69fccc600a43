package com.dalvatec.app.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The top-level delegate yields one DataStore, and a second one for "watch_history" would
 * conflict.
 */
val Context.watchHistoryDataStore: DataStore<Preferences> by preferencesDataStore(name = "watch_history")
