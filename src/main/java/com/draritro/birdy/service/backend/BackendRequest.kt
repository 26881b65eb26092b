/*
 * Carries one HTTP call for BackendTransport: URL, method, headers and body bytes.
 */
package com.draritro.birdy.service.backend

data class BackendRequest(
    val url: String,
    val method: String,
    val headers: Map<String, String>,
    val body: ByteArray,
)
