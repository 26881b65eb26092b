/*
 * Defines the storage contract for bird observation records with their photos, plus diary days,
 * photo groups, species guide covers and content hashes. Implementations must supply the abstract
 * reads and writes. Many other members have defaults that do one of four things: derive a result
 * from fetchAll or fetchDiaryDays, do nothing, return an empty result, or throw
 * UnsupportedOperationException. The derived defaults load the whole data set on every call and
 * filter it in memory.
 */
package com.draritro.birdy.data.repository

import com.draritro.birdy.model.Bird
import com.draritro.birdy.model.BirdPhoto
import com.draritro.birdy.model.BirdWithPhotos
import com.draritro.birdy.model.DiaryDay
import com.draritro.birdy.model.DiaryDayWithRecords
import com.draritro.birdy.model.DiaryRestoreSnapshot
import com.draritro.birdy.model.PhotoGroup
import com.draritro.birdy.model.SpeciesCategory
import com.draritro.birdy.model.displayName
import com.draritro.birdy.model.isComplete

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

interface BirdRepository {
    fun observeAll(): Flow<List<BirdWithPhotos>>
    suspend fun fetchAll(): List<BirdWithPhotos>
    /**
     * Loads every record through fetchAll and keeps those whose bird reports isComplete, in
     * fetchAll's order.
     */
    suspend fun fetchCompleted(): List<BirdWithPhotos> = fetchAll().filter { it.bird.isComplete }
    suspend fun fetchById(id: Long): BirdWithPhotos?
    /**
     * Return all records sharing the given display name, ordered by photo date.
     * The default filters fetchAll.
     */
    suspend fun fetchByDisplayName(displayName: String): List<BirdWithPhotos> =
        fetchAll()
            .filter { it.bird.displayName == displayName }
            .sortedBy { it.bird.photoDate }
    suspend fun fetchWithLocation(): List<BirdWithPhotos>
    suspend fun fetchByDate(dayStart: Long, dayEnd: Long): List<BirdWithPhotos>
    suspend fun insert(bird: Bird): Long
    suspend fun update(bird: Bird)
    suspend fun delete(bird: Bird)
    suspend fun insertBirdPhoto(photo: BirdPhoto): Long
    /**
     * This and the update methods below default to no-ops, so an implementation that does not
     * override them drops the change without any error.
     */
    suspend fun deletePhoto(photo: BirdPhoto) {}
    suspend fun updatePhoto(photo: BirdPhoto) {}
    suspend fun updateRecordLocation(recordId: Long, latitude: Double?, longitude: Double?) {}
    suspend fun updateRecordLocationName(recordId: Long, text: String?) {}
    suspend fun updateObservedAt(recordId: Long, observedAt: Long) {}

    // ── Draft creation ──────────────────────────────────────────────
    suspend fun createDraft(observedAt: Long, latitude: Double? = null, longitude: Double? = null): Long =
        throw UnsupportedOperationException("Draft creation is not supported")

    // ── Diary metadata ──────────────────────────────────────────────
    suspend fun fetchDiaryDays(): List<DiaryDayWithRecords> = emptyList()
    /**
     * Keeps days whose dayStart is strictly below beforeDayStart, then takes limit of them in
     * fetchDiaryDays order. For days 300, 200 and 100 with beforeDayStart 300 and limit 1, the
     * result is only 200. A null cursor starts from the first day, and a limit of 0 gives an empty
     * list.
     */
    suspend fun fetchDiaryDaysPage(limit: Int, beforeDayStart: Long?): List<DiaryDayWithRecords> =
        fetchDiaryDays()
            .asSequence()
            .filter { beforeDayStart == null || it.diaryDay.dayStart < beforeDayStart }
            .take(limit)
            .toList()
    /**
     * Defaults to null, which a caller cannot tell apart from a day that has no diary entry.
     */
    suspend fun fetchDiaryDay(observedAt: Long): DiaryDay? = null
    suspend fun updateDiaryLocation(observedAt: Long, text: String) {}
    suspend fun deleteEmptyDiary(observedAt: Long) {}
    suspend fun deleteAllForAccountDeletion() {}
    /**
     * Defaults to throwing UnsupportedOperationException, so a restore fails outright unless an
     * implementation overrides it.
     */
    suspend fun replaceAllForRestore(snapshot: DiaryRestoreSnapshot): Unit =
        throw UnsupportedOperationException("Atomic diary restore is not supported")

    fun observeById(id: Long): Flow<BirdWithPhotos?>

    // ── Photo group ──────────────────────────────────────────────────
    suspend fun insertPhotoGroup(group: PhotoGroup): Long

    suspend fun completeRecord(
        recordId: Long,
        speciesName: String,
        chineseName: String?,
        latinName: String?,
        category: SpeciesCategory,
    ) {}

    // ── 记录正文 ────────────────────────────────────────────────────
    suspend fun setRecordText(recordId: Long, text: String) {}

    // ── 鸟种发现指南：每种推荐哪条识别为该种的记录充当种类卡封面（KV） ─────────────
    fun observeSpeciesGuideCovers(): Flow<Map<String, String>> = flow { emit(fetchSpeciesGuideCovers()) }
    /**
     * Defaults to an empty map. observeSpeciesGuideCovers wraps this call in a flow that emits
     * once per collection.
     */
    suspend fun fetchSpeciesGuideCovers(): Map<String, String> = emptyMap()
    /**
     * The default no-op never throws, so setSpeciesCover returns true even though nothing was
     * stored.
     */
    suspend fun setSpeciesGuideCover(speciesKey: String, assetIdentifier: String) {}
    /** Any exception from setSpeciesGuideCover is reported as false instead of propagating. */
    suspend fun setSpeciesCover(speciesKey: String, assetIdentifier: String): Boolean =
        runCatching { setSpeciesGuideCover(speciesKey, assetIdentifier) }.isSuccess

    // ── Duplicate avoidance (content-hash based) ─────────────────────

    /** All content hashes currently stored. */
    suspend fun fetchAllContentHashes(): Set<String>

    /** Look up a bird by content hash. */
    suspend fun fetchBirdByContentHash(hash: String): BirdWithPhotos?
}
