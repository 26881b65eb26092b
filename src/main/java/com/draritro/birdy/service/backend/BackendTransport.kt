/*
 * Sends a BackendRequest and suspends until its BackendResponse is available.
 */
package com.draritro.birdy.service.backend

interface BackendTransport {
    suspend fun execute(request: BackendRequest): BackendResponse
}
