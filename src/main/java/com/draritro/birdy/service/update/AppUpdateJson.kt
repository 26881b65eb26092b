package com.draritro.birdy.service.update

import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

object AppUpdateJson {
    fun parse(raw: String, installedBuild: Long, sdk: Int, applicationId: String): UpdateResponse {
        // Caps the input in UTF-16 chars before any parsing work.
        require(raw.length <= 100_000)
        val root = JSONObject(raw)
        // An unknown status throws IllegalStateException; the other checks throw
        // IllegalArgumentException.
        val status = when (root.getString("status")) {
            "update_available" -> UpdateStatus.AVAILABLE
            "up_to_date" -> UpdateStatus.CURRENT
            "incompatible" -> UpdateStatus.INCOMPATIBLE
            else -> error("Unknown update status")
        }
        if (status != UpdateStatus.AVAILABLE) {
            // A non-available status must send release as null or omit it.
            require(root.isNull("release"))
            return UpdateResponse(status)
        }
        val releaseJson = root.getJSONObject("release")
        require(releaseJson.getString("platform") == "android" && releaseJson.getString("channel") == "official")
        val pkgJson = releaseJson.getJSONObject("package")
        val uri = URI(pkgJson.getString("url"))
        // Digests must be 64 lowercase hex chars, as hex() produces.
        require(uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null && uri.fragment == null); require(pkgJson.getString("sha256").matches(Regex("[0-9a-f]{64}"))); require(pkgJson.getString("certificateSha256").matches(Regex("[0-9a-f]{64}")))
        require(pkgJson.getString("applicationId") == applicationId)
        // Accepts 1 through 2_000_000_000 bytes.
        require(pkgJson.getLong("sizeBytes") in 1..<2_000_000_001)
        require(releaseJson.getLong("build") > installedBuild)
        // minOsVersion arrives as a string; a non-numeric value throws NumberFormatException.
        require(releaseJson.getString("minOsVersion").toInt() in 1..sdk)
        require(releaseJson.getString("releaseId").matches(Regex("[A-Za-z0-9._-]{1,100}")))
        require(releaseJson.getString("version").matches(Regex("\\d+(\\.\\d+){0,3}")))
        val notesJson = releaseJson.getJSONArray("notes")
        require(notesJson.length() in 1..<31); val notes = ArrayList<UpdateNote>(notesJson.length())
        // Each note must have exactly the title and description keys, nothing else.
        for (index in 0 until notesJson.length()) { val note = notesJson.getJSONObject(index); require(note.keys().asSequence().toSet() == setOf("title","description")); notes += UpdateNote(note.getString("title"), note.getString("description")).also { require(it.title.isNotBlank() && it.title.length <= 120 && it.description.isNotBlank() && it.description.length <= 2_000) } }
        // applicationId comes from the installed app, already checked equal to the package's.
        val release = AppRelease(releaseJson.getString("releaseId"), releaseJson.getString("version"), releaseJson.getLong("build"), releaseJson.getString("publishedAt"), releaseJson.getString("minOsVersion").toInt(), notes, UpdatePackage(uri.toString(), pkgJson.getLong("sizeBytes"), pkgJson.getString("sha256"), pkgJson.getString("certificateSha256"), applicationId))
        return UpdateResponse(status, release)
    }
    /**
     * Writes minOsVersion as a string and a missing release as JSON null, so parse accepts the
     * output.
     */
    fun encode(response: UpdateResponse): String = JSONObject().put("status", when (response.status) { UpdateStatus.AVAILABLE -> "update_available"; UpdateStatus.CURRENT -> "up_to_date"; UpdateStatus.INCOMPATIBLE -> "incompatible" }).put("release", response.release?.let { release -> JSONObject().put("platform","android").put("channel","official").put("releaseId",release.releaseId).put("version",release.version).put("build",release.build).put("publishedAt",release.publishedAt).put("minOsVersion", release.minOsVersion.toString()).put("notes", JSONArray().apply { release.notes.forEach { put(JSONObject().put("title",it.title).put("description",it.description)) } }).put("package", JSONObject().put("url",release.apk.url).put("sizeBytes",release.apk.sizeBytes).put("sha256",release.apk.sha256).put("certificateSha256",release.apk.certificateSha256).put("applicationId",release.apk.applicationId)) } ?: JSONObject.NULL).toString()
}
