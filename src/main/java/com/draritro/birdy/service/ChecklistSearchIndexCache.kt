/*
 * Versioned store for a map from strings to string pairs; load may return null.
 */
package com.draritro.birdy.service

interface ChecklistSearchIndexCache {
    fun load(version: String): Map<String, Pair<String, String>>?
    fun save(version: String, values: Map<String, Pair<String, String>>)
}
