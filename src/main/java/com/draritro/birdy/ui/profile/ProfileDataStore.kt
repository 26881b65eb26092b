package com.draritro.birdy.ui.profile

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

/** Profile settings kept in a Preferences DataStore; only the username lives here. */
val Context.profileDataStore: DataStore<Preferences> by preferencesDataStore(name = "profile")

val USERNAME_KEY = stringPreferencesKey("username")
