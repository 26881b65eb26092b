/*
 * Abstracts suspending load and save of the whole UpdateSavedState record.
 */
package com.draritro.birdy.service.update

interface UpdatePersistence {
    suspend fun load(): UpdateSavedState
    suspend fun save(value: UpdateSavedState)
}
