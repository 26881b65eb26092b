package com.draritro.birdy.service.update

data class AppRelease(val releaseId: String, val version: String, val build: Long, val publishedAt: String, val minOsVersion: Int, val notes: List<UpdateNote>, val apk: UpdatePackage) {
    /**
     * Version, notes, publishedAt and minOsVersion are ignored; null never matches.
     */
    fun sameArtifact(other: AppRelease?): Boolean = other != null && releaseId == other.releaseId && build == other.build && apk == other.apk
}
