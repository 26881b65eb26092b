/*
 * Fetches the signed-in user's profile from the backend's /v1/me endpoint with the stored session
 * token and parses the JSON reply into a CurrentUserSnapshot. It then writes the user id and
 * billing token back into BackendSessionStore. The store supplies the token first and receives the
 * identifiers only after parsing succeeds, so any exception leaves the stored values unchanged.
 */
package com.draritro.birdy.service.backend

import com.draritro.birdy.service.identification.CurrentUserSnapshot
import com.draritro.birdy.service.identification.RecognitionEntitlement
import com.draritro.birdy.service.identification.RecognitionUsage
import com.draritro.birdy.service.identification.SubscriptionPlan
import org.json.JSONObject

class BackendCurrentUserService(
    private val baseUrl: String = "https://backend.example",
    private val sessionStore: BackendSessionStore,
    private val transport: BackendTransport = HttpUrlConnectionBackendTransport(),
) {
    suspend fun fetch(): CurrentUserSnapshot {
        // sessionToken already returns null for tokens that fail the usable-token check, so an
        // unprefixed or mock token also stops here, before any network call.
        val token = sessionStore.sessionToken ?: throw IllegalStateException("authentication_required")
        val response = transport.execute(
            BackendRequest(
                url = "${baseUrl.trimEnd('/')}/v1/me",
                method = "GET",
                headers = mapOf("Authorization" to "Bearer $token"),
                body = ByteArray(0),
            ),
        )
        // Any status outside 2xx, redirects and 401 included, raises an exception carrying only
        // the code, and the body is never parsed.
        if (response.statusCode !in 200..299) {
            throw IllegalStateException("HTTP ${response.statusCode}")
        }
        val root = JSONObject(response.body)
        val quotas = root.optJSONObject("recognitionQuotas")
        // Usage comes from recognitionQuotas.advanced when present, otherwise from the top-level
        // usage object. getJSONObject throws if neither exists, just as it does for a missing
        // entitlement, user or user id.
        val usageJson = quotas?.optJSONObject("advanced") ?: root.getJSONObject("usage")
        val entitlementJson = root.getJSONObject("entitlement")
        val billing = root.optJSONObject("billing")
        val userId = root.getJSONObject("user").getString("id")
        // optString can yield an empty string for a missing key or the text "null" for a JSON
        // null, so both are filtered out. accountToken wins, appAccountToken is the fallback, and
        // with no billing object the result is null.
        val billingAccountToken =
            billing?.optString("accountToken")?.takeUnless { it.isBlank() || it == "null" }
                ?: billing?.optString("appAccountToken")?.takeUnless { it.isBlank() || it == "null" }
        // Missing counts default to 0 through optInt, and a missing period defaults to "day".
        val usage = RecognitionUsage(
            period = usageJson.optString("period", "day"),
            used = usageJson.optInt("used"),
            limit = usageJson.optInt("limit"),
            remaining = usageJson.optInt("remaining"),
        )
        val entitlement = RecognitionEntitlement(
            plan = if (entitlementJson.optString("plan") == "plus") SubscriptionPlan.PLUS else SubscriptionPlan.FREE,
            isActive = entitlementJson.optBoolean("isActive"),
            expiresAt = entitlementJson.optString("expiresAt").takeUnless { it.isBlank() || it == "null" },
            upgradeEligible = entitlementJson.optBoolean("upgradeEligible"),
            status = entitlementJson.optString("status").takeUnless { it.isBlank() || it == "null" },
            source = entitlementJson.optString("source").takeUnless { it.isBlank() || it == "null" },
            productId = entitlementJson.optString("productId").takeUnless { it.isBlank() || it == "null" },
            autoRenewEnabled = entitlementJson.opt("autoRenewEnabled") as? Boolean,
        )
        val snapshot = CurrentUserSnapshot(
            userId = userId,
            usage = usage,
            entitlement = entitlement,
            billingAccountToken = billingAccountToken,
        )
        sessionStore.userId = userId
        sessionStore.billingAccountToken = billingAccountToken
        return snapshot
    }
}
