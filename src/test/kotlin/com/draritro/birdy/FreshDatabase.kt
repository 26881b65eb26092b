package com.draritro.birdy

import com.draritro.birdy.data.db.AppDatabase

/**
 * A device starts each process with no database open; here one JVM runs every test, and
 * AppDatabase caches its instance in a static. Tests that read or write records call this first, so
 * the app opens a new, empty database for them.
 */
fun freshDatabase() {
    AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
}
