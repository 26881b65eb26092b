/*
 * Sends an authenticated DELETE to the backend and turns every failure into an
 * AccountDeletionException code. Transport errors become network_error. Non-2xx replies use the
 * server's error.code, or fall back to http_<status>. A 2xx reply counts as success only when it
 * carries deleted set to true. The body is parsed once, before the status check, so an error reply
 * can still supply its code.
 */
package com.draritro.birdy.service.account

import com.draritro.birdy.service.backend.BackendRequest
import com.draritro.birdy.service.backend.BackendTransport
import com.draritro.birdy.service.backend.HttpUrlConnectionBackendTransport
import org.json.JSONObject

class BackendAccountDeletionGateway(
    private val baseUrl: String = "https://backend.example",
    private val transport: BackendTransport = HttpUrlConnectionBackendTransport(),
) : AccountDeletionGateway {
    override suspend fun deleteAccount(sessionToken: String) {
        val response = try {
            transport.execute(
                BackendRequest(
                    url = baseUrl.trimEnd(*charArrayOf()) + "",
                    method = "DELETE",
                    headers = mapOf("Authorization" to "Bearer $sessionToken"),
                    body = ByteArray(0),
                ),
            )
        } catch (_: Exception) {
            // Any transport exception, of any kind, is reported only as network_error.
            throw AccountDeletionException("network_error")
        }

        // A body that is not a JSON object yields null instead of throwing, which leaves the
        // status to decide the error.
        val json = try {
            JSONObject(response.body)
        } catch (_: Throwable) {
            null
        }
        // Example: a 403 with {"error":{"code":"x"}} throws x, while a 403 with a blank or missing
        // code throws http_403.
        if (response.statusCode !in 200..299) {
            throw AccountDeletionException(
                json
                    ?.optJSONObject("error")
                    ?.optString("code")
                    ?.takeIf { it.isNotBlank() }
                    ?: "http_${response.statusCode}",
            )
        }
        // Success requires deleted: true, so a 2xx whose body is unparsable or lacks that flag
        // throws invalid_response.
        if (json?.optBoolean("deleted", false) != true) {
            throw AccountDeletionException("invalid_response")
        }
    }
}
