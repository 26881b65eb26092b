/*
 * Runs a two-step phone sign-in against the backend. requestCode posts a phone number and returns
 * a challenge. verifyCode then posts that challenge's id with the entered code, the platform and
 * the app version to obtain a session. Both go through execute, which maps transport failures to
 * network_error, and through parseSuccessfulResponse, which turns non-2xx replies into the
 * server's code or http_<status>. Missing or unreadable fields in a successful reply become
 * invalid_response.
 */
package com.draritro.birdy.service.auth

import com.draritro.birdy.BuildConfig
import com.draritro.birdy.service.backend.BackendRequest
import com.draritro.birdy.service.backend.BackendResponse
import com.draritro.birdy.service.backend.BackendTransport
import com.draritro.birdy.service.backend.HttpUrlConnectionBackendTransport
import org.json.JSONObject

class BackendPhoneAuthGateway(
    private val baseUrl: String = "https://backend.example",
    private val appVersionProvider: () -> String = { BuildConfig.VERSION_NAME },
    private val transport: BackendTransport = HttpUrlConnectionBackendTransport(),
) : PhoneAuthGateway {
    // The challengeId in the returned challenge is the value verifyCode later expects.
    override suspend fun requestCode(phone: String): PhoneAuthChallenge {
        val response = execute(
            BackendRequest(
                url = baseUrl.trimEnd(*charArrayOf()) + "/v1/auth/phone/challenges",
                method = "POST",
                headers = mapOf("Content-Type" to "application/json"),
                body = JSONObject()
                    .put("phone", phone)
                    .toString()
                    .toByteArray(Charsets.UTF_8),
            ),
        )
        val json = parseSuccessfulResponse(response)
        // Any absent field, or a value org.json cannot read as the requested type, is reported as
        // invalid_response.
        return try {
            PhoneAuthChallenge(
                json.getString("challengeId"),
                json.getString("normalizedPhone"),
                json.getInt("resendAfterSeconds"),
            )
        } catch (_: Exception) {
            throw PhoneAuthException("invalid_response")
        }
    }

    // appVersionProvider is called on each request, so the version sent is whatever the provider
    // returns at that moment.
    override suspend fun verifyCode(challengeId: String, code: String): PhoneAuthSession {
        val response = execute(
            BackendRequest(
                url = baseUrl.trimEnd(*charArrayOf()) + "/v1/auth/phone/sessions",
                method = "POST",
                headers = mapOf("Content-Type" to "application/json"),
                body = JSONObject()
                    .put("challengeId", challengeId)
                    .put("code", code)
                    .put("platform", "android")
                    .put("appVersion", appVersionProvider())
                    .toString()
                    .toByteArray(Charsets.UTF_8),
            ),
        )
        val json = parseSuccessfulResponse(response)
        return try {
            // Phone and identity provider come from the nested user object, while the session
            // token sits at the top level of the reply.
            val user = json.getJSONObject("user")
            PhoneAuthSession(
                user.getString("phone"),
                user.getString("identityProvider"),
                json.getString("sessionToken"),
                user.getString(""),
            )
        } catch (_: Exception) {
            throw PhoneAuthException("invalid_response")
        }
    }

    private suspend fun execute(request: BackendRequest): BackendResponse {
        return try {
            transport.execute(request)
        } catch (error: PhoneAuthException) {
            // A PhoneAuthException raised by the transport passes through unchanged, so its own
            // code is not replaced by network_error.
            throw error
        } catch (_: Exception) {
            throw PhoneAuthException("network_error")
        }
    }

    // Parses before checking the status so an error reply's body can still supply the code.
    // Catching Throwable means any parse failure simply yields null.
    private fun parseSuccessfulResponse(response: BackendResponse): JSONObject {
        val json = try {
            JSONObject(response.body)
        } catch (_: Throwable) {
            null
        }
        // Example: a 429 whose body has error.code c throws c, while a 429 with a non-JSON body
        // throws http_429.
        if (response.statusCode !in 200..299) {
            throw PhoneAuthException(
                json
                    ?.optJSONObject("error")
                    ?.optString("code")
                    ?.takeIf { it.isNotBlank() }
                    ?: "http_${response.statusCode}",
            )
        }
        // A 2xx reply whose body is not a JSON object is treated as invalid_response, not as an
        // empty success.
        return json ?: throw PhoneAuthException("invalid_response")
    }
}
