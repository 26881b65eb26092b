/*
 * A contract for queuing, tracking, cancelling, verifying and finishing release downloads, keyed
 * by the id that enqueue returns.
 */
package com.draritro.birdy.service.update

interface UpdateDownloadEngine {
    suspend fun enqueue(release: AppRelease): Long
    suspend fun progress(id: Long, release: AppRelease): UpdateDownload
    suspend fun cancel(id: Long)
    suspend fun clear()
    suspend fun verifyReady(release: AppRelease)
    suspend fun finish(id: Long, release: AppRelease)
}
