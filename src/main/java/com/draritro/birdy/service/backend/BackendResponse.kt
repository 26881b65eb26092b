/*
 * Holds a backend reply: the HTTP status code and the body as text.
 */
package com.draritro.birdy.service.backend

data class BackendResponse(
    val statusCode: Int,
    val body: String,
)
