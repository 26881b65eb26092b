/*
 * Fetches the update status over HTTPS on the IO dispatcher. App and device details go into a
 * query string, any reply other than 200 throws, and the size-bounded body is parsed using build,
 * sdk and applicationId.
 */
package com.draritro.birdy.service.update

import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class HttpAppUpdateApi(
    private val version: String,
    private val build: Long,
    private val sdk: Int,
    private val applicationId: String,
) : AppUpdateApi {
    override suspend fun fetch(locale: String): UpdateResponse = withContext(Dispatchers.IO) {
        // Keys are fixed, and only the values are URL-encoded as UTF-8, so a locale of "en US" is
        // sent as en+US.
        val query = mapOf(
            "platform" to "android",
            "channel" to "official",
            "version" to version,
            "build" to build.toString(),
            "osVersion" to sdk.toString(),
            "locale" to locale,
        ).entries.joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, "UTF-8")}" }
        val url = URL("https://api.updates.example/v1/app-updates?$query")
        val connection = (url.openConnection() as HttpsURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 15_000
            // Redirects are not followed, so a 3xx reply fails the status check below.
            instanceFollowRedirects = false
            useCaches = false
        }
        try {
            if (connection.responseCode != 200) error("Check failed.")
            // The response body is capped to guard against oversized payloads.
            val bytes = connection.inputStream.use { it.readBytesBounded(100_000) }
            AppUpdateJson.parse(String(bytes, Charsets.UTF_8), build, sdk, applicationId)
        } finally {
            // Runs on success and on failure alike.
            connection.disconnect()
        }
    }
}
