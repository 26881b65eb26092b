/*
 * Loads one species' encyclopedia entry from the backend and maps its JSON to a
 * BirdEncyclopediaEntry. fetch takes the bearer token from the session store, sends a GET through
 * the transport, checks the status and passes the body to parse. parse is internal, so it can be
 * called with a JSONObject directly; it replaces absent optional blocks with empty objects.
 */
package com.draritro.birdy.service.backend

import org.json.JSONObject

class BackendBirdEncyclopediaService(
    private val baseUrl: String = BackendApiConfiguration.BACKEND_BASE_URL,
    private val sessionStore: BackendSessionStore,
    private val transport: BackendTransport = HttpUrlConnectionBackendTransport(),
) {
    /**
     * Throws IllegalStateException with a short code when there is no token or the status is not
     * 2xx; errors from building or parsing the JSON are not caught here.
     */
    suspend fun fetch(speciesId: Int): BirdEncyclopediaEntry {
        val token = sessionStore.sessionToken
            ?: error("authentication_required")
        val request = BackendRequest(
            url = "${baseUrl.trimEnd('/')}/v1/bird-encyclopedia/$speciesId",
            method = "GET",
            headers = mapOf("Authorization" to "Bearer $token"),
            body = ByteArray(0),
        )
        val response = transport.execute(request)
        // Any 2xx status passes; for example 204 is accepted and 304 fails.
        if (response.statusCode !in 200..<300) {
            error("encyclopedia_unavailable")
        }
        return parse(JSONObject(response.body))
    }

    internal fun parse(root: JSONObject): BirdEncyclopediaEntry {
        // Only names is required: getJSONObject throws when it is missing, while taxonomy, status,
        // sections and source fall back to empty objects.
        val names = root.getJSONObject("names")
        val taxonomy = root.optJSONObject("taxonomy") ?: JSONObject()
        val status = root.optJSONObject("status") ?: JSONObject()
        val sections = root.optJSONObject("sections") ?: JSONObject()
        // This list sets the order of sections in the result, and keys outside it are ignored.
        val order = listOf(
            "overview",
            "appearance",
            "identification",
            "vocalization",
            "habits",
            "breeding",
            "distribution",
            "conservation",
            "other",
        )
        // Missing or blank values and the text "null" are dropped, so those sections do not
        // appear.
        val sectionMap = order.mapNotNull { key ->
            sections.optString(key).takeIf { it.isNotBlank() && it != "null" }?.let { key to it }
        }.toMap()
        val source = root.optJSONObject("source") ?: JSONObject()
        val image = root.optJSONObject("image")?.takeIf { it.optString("url").startsWith("https://") }?.let {
            EncyclopediaImage(
                url = it.getString("url"),
                creator = it.optNullableString("creator"),
                credit = it.optNullableString("credit"),
                license = it.optNullableString("license"),
                licenseUrl = it.optNullableString("licenseUrl"),
            )
        }
        return BirdEncyclopediaEntry(
            speciesId = root.getInt("speciesId"),
            names = EncyclopediaNames(
                chinese = names.optNullableString("chinese"),
                english = names.optNullableString("english"),
                scientific = names.optNullableString("scientific"),
            ),
            taxonomy = EncyclopediaTaxonomy(
                orderChinese = taxonomy.optNullableString("orderChinese"),
                orderScientific = taxonomy.optNullableString("orderScientific"),
                familyChinese = taxonomy.optNullableString("familyChinese"),
                familyScientific = taxonomy.optNullableString("familyScientific"),
            ),
            iucnStatus = status.optNullableString("iucn"),
            authority = root.optNullableString("authority"),
            sections = LinkedHashMap(sectionMap),
            source = EncyclopediaSource(
                name = source.optNullableString("name"),
                attribution = source.optNullableString("attribution"),
                license = source.optNullableString("license"),
                licenseUrl = source.optNullableString("licenseUrl"),
                url = source.optNullableString("url"),
            ),
            image = image,
        )
    }

    /**
     * Turns a missing key, a blank value or the text "null" into Kotlin null; optString returns an
     * empty string for a missing key.
     */
    private fun JSONObject.optNullableString(key: String): String? =
        optString(key).takeIf { it.isNotBlank() && it != "null" }
}
