/*
 * Stores bird observation records, their photo groups and per-day diary entries through a BirdDao,
 * and keeps each record attached to a diary day identified by its local calendar date. Any write
 * that adds, moves or relocates a record first finds or creates that day with getOrCreateDiaryDay.
 * It then calls refreshDayLocation, which recomputes the day's coordinates from its earliest
 * located record. Moving or deleting a record then removes diary days that have no records left.
 * Most reads pass straight through to the DAO, and species guide covers are turned into a map from
 * species key to asset identifier.
 */
package com.draritro.birdy.data.repository

import com.draritro.birdy.data.db.BirdDao
import com.draritro.birdy.model.Bird
import com.draritro.birdy.model.BirdPhoto
import com.draritro.birdy.model.BirdWithPhotos
import com.draritro.birdy.model.DRAFT_SPECIES_NAME
import com.draritro.birdy.model.DiaryDay
import com.draritro.birdy.model.DiaryDayWithRecords
import com.draritro.birdy.model.DiaryRestoreSnapshot
import com.draritro.birdy.model.ObservationMediaType
import com.draritro.birdy.model.PhotoGroup
import com.draritro.birdy.model.RecordState
import com.draritro.birdy.model.SpeciesCategory
import com.draritro.birdy.model.SpeciesGuideCover
import com.draritro.birdy.model.isComplete
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class RoomBirdRepository(private val dao: BirdDao) : BirdRepository {

    override suspend fun insert(bird: Bird): Long {
        // A record with no day id gets the day matching its photoDate, and that day is created if
        // it does not exist yet. The day id is set on the inserted copy, so refreshDayLocation
        // sees the new record among the day's records.
        val diaryDayId = bird.diaryDayId ?: getOrCreateDiaryDay(bird.photoDate).id
        val birdId = dao.insertBird(bird.copy(diaryDayId = diaryDayId))
        // A new located record that is earlier than the current cover becomes the day's location.
        refreshDayLocation(diaryDayId)
        return birdId
    }
    override suspend fun insertPhotoGroup(group: PhotoGroup): Long = dao.insertPhotoGroup(group)
    override suspend fun insertBirdPhoto(photo: BirdPhoto): Long = dao.insertBirdPhoto(photo)
    override suspend fun update(bird: Bird) { dao.updateBird(bird) }
    override suspend fun updatePhoto(photo: BirdPhoto) { dao.updateBirdPhoto(photo) }
    override suspend fun deletePhoto(photo: BirdPhoto) { dao.deleteBirdPhoto(photo) }
    override suspend fun fetchAll(): List<BirdWithPhotos> = dao.fetchAll()
    override fun observeAll(): Flow<List<BirdWithPhotos>> = dao.observeAll()
    override suspend fun fetchByDate(dayStart: Long, dayEnd: Long): List<BirdWithPhotos> =
        dao.fetchByDate(dayStart, dayEnd)
    override suspend fun fetchWithLocation(): List<BirdWithPhotos> = dao.fetchWithLocation()
    /**
     * Duplicate hashes collapse into a single entry in the set.
     */
    override suspend fun fetchAllContentHashes(): Set<String> = dao.fetchAllContentHashes().toSet()
    override suspend fun fetchBirdByContentHash(hash: String): BirdWithPhotos? =
        dao.fetchBirdByContentHash(hash)
    override suspend fun fetchById(id: Long): BirdWithPhotos? = dao.fetchById(id)
    override suspend fun fetchByDisplayName(displayName: String): List<BirdWithPhotos> =
        dao.fetchByDisplayName(displayName)
    override fun observeById(id: Long): Flow<BirdWithPhotos?> = dao.observeById(id)

    override suspend fun fetchCompleted(): List<BirdWithPhotos> =
        dao.fetchAll().filter { it.bird.isComplete }

    override suspend fun fetchDiaryDays(): List<DiaryDayWithRecords> = dao.fetchDiaryDays()

    override suspend fun fetchDiaryDaysPage(limit: Int, beforeDayStart: Long?): List<DiaryDayWithRecords> =
        dao.fetchDiaryDaysPage(limit, beforeDayStart)

    /**
     * A draft gets the placeholder species name and the UNKNOWN category, which completeRecord
     * later replaces. createdAt is the current wall-clock time, while photoDate is the observation
     * time passed in.
     */
    override suspend fun createDraft(observedAt: Long, latitude: Double?, longitude: Double?): Long {
        val diaryDay = getOrCreateDiaryDay(observedAt)
        val draft = Bird(
            speciesName = DRAFT_SPECIES_NAME,
            speciesCategory = SpeciesCategory.UNKNOWN,
            createdAt = System.currentTimeMillis(),
            photoDate = observedAt,
            latitude = latitude,
            longitude = longitude,
            recordState = RecordState.DRAFT,
            diaryDayId = diaryDay.id
        )
        val draftId = dao.insertBird(draft)
        refreshDayLocation(diaryDay.id)
        return draftId
    }

    override suspend fun completeRecord(recordId: Long, speciesName: String, chineseName: String?, latinName: String?, category: SpeciesCategory) {
        // These checks run before the lookup, so a blank name or UNKNOWN category throws
        // IllegalArgumentException even for an unknown id. An unknown id with valid input returns
        // without doing anything. Only the species name is trimmed; chineseName and latinName are
        // stored as given.
        require(speciesName.trim().isNotEmpty()) { "A completed record requires a species name" }
        require(category != SpeciesCategory.UNKNOWN) { "A completed record requires a category" }
        val record = dao.fetchById(recordId)?.bird ?: return
        dao.updateBird(
            record.copy(
                speciesName = speciesName.trim(),
                chineseName = chineseName,
                latinName = latinName,
                speciesCategory = category,
                recordState = RecordState.COMPLETE
            )
        )
    }

    override suspend fun updateObservedAt(recordId: Long, observedAt: Long) {
        val record = dao.fetchById(recordId)?.bird ?: return
        val oldDayId = record.diaryDayId
        val newDay = getOrCreateDiaryDay(observedAt)
        dao.updateBird(record.copy(photoDate = observedAt, diaryDayId = newDay.id))
        // The old day may have lost its cover record and the new day may have gained one, so both
        // days are refreshed. If the date is unchanged, both ids are the same and that day is
        // refreshed twice.
        oldDayId?.let { refreshDayLocation(it) }
        refreshDayLocation(newDay.id)
        // This runs after the refreshes, so the old day is removed if this was its only record.
        dao.deleteEmptyDiaryDays()
    }

    override suspend fun updateRecordLocation(recordId: Long, latitude: Double?, longitude: Double?) {
        val record = dao.fetchById(recordId)?.bird ?: return
        dao.updateBird(record.copy(latitude = latitude, longitude = longitude))
        // The record stays on the same day, so the day id read before the update is still correct.
        record.diaryDayId?.let { refreshDayLocation(it) }
    }

    override suspend fun fetchDiaryDay(observedAt: Long): DiaryDay? {
        return dao.fetchDiaryDayByKey(diaryDayKey(observedAt))
    }

    override suspend fun deleteEmptyDiary(observedAt: Long) {
        val day = fetchDiaryDay(observedAt) ?: return
        // The day is looked up again with its records, and it is deleted only when that list is
        // empty or the lookup returns null.
        if (dao.fetchDiaryDayById(day.id)?.records.orEmpty().isNotEmpty()) return
        dao.deleteDiaryDay(day)
    }

    override suspend fun updateDiaryLocation(observedAt: Long, text: String) {
        val day = getOrCreateDiaryDay(observedAt)
        val trimmed = text.trim()
        // Blank text stores null instead of an empty string. A day row is created if none exists
        // for that date.
        dao.updateDiaryDay(day.copy(locationName = trimmed.takeIf { it.isNotEmpty() }))
    }

    override suspend fun updateRecordLocationName(recordId: Long, text: String?) {
        dao.updateRecordLocationName(recordId, text?.trim())
    }

    override suspend fun setRecordText(recordId: Long, text: String) {
        val record = dao.fetchById(recordId) ?: return
        // Only the first TEXT group is used. Existing group with blank text is deleted; existing
        // group with text is updated; no group with text inserts one; no group with blank text
        // does nothing.
        val textGroup = record.photoGroups.firstOrNull { it.photoGroup.mediaType == ObservationMediaType.TEXT }
        val trimmed = text.trim()
        when {
            textGroup != null && trimmed.isEmpty() -> dao.deletePhotoGroup(textGroup.photoGroup)
            textGroup != null -> dao.updatePhotoGroup(textGroup.photoGroup.copy(textContent = trimmed))
            // The new group goes after the existing ones, so a record with 3 groups gets sortIndex
            // 3.
            trimmed.isNotEmpty() -> dao.insertPhotoGroup(
                PhotoGroup(
                    birdId = recordId,
                    sortIndex = record.photoGroups.size,
                    mediaType = ObservationMediaType.TEXT,
                    textContent = trimmed
                )
            )
        }
    }

    override suspend fun delete(bird: Bird) {
        // The day id is read before deleting the record, so that day can still be refreshed
        // afterwards.
        val dayId = bird.diaryDayId
        dao.deleteBird(bird)
        dayId?.let { refreshDayLocation(it) }
        dao.deleteEmptyDiaryDays()
    }

    override suspend fun deleteAllForAccountDeletion() { dao.deleteAllForAccountDeletion() }

    override fun observeSpeciesGuideCovers(): Flow<Map<String, String>> =
        dao.observeSpeciesGuideCovers().map { covers -> covers.associate { it.speciesKey to it.assetIdentifier } }

    override suspend fun fetchSpeciesGuideCovers(): Map<String, String> =
        dao.fetchSpeciesGuideCovers().associate { it.speciesKey to it.assetIdentifier }

    override suspend fun setSpeciesGuideCover(speciesKey: String, assetIdentifier: String) {
        dao.setSpeciesGuideCover(SpeciesGuideCover(speciesKey, assetIdentifier))
    }

    override suspend fun replaceAllForRestore(snapshot: DiaryRestoreSnapshot) {
        dao.replaceAllForRestore(snapshot)
    }

    private suspend fun getOrCreateDiaryDay(observedAt: Long): DiaryDay {
        val key = diaryDayKey(observedAt)
        // A new DiaryDay has no id until it is inserted. The row id returned by the insert is
        // copied in, so callers get the stored id.
        return dao.fetchDiaryDayByKey(key) ?: DiaryDay(dayKey = key, dayStart = startOfDay(observedAt)).let {
            it.copy(id = dao.insertDiaryDay(it))
        }
    }

    // The day's location comes from its earliest located record (ties broken by id).
    private suspend fun refreshDayLocation(diaryDayId: Long) {
        val day = dao.fetchDiaryDayById(diaryDayId) ?: return
        // Only records with both coordinates count. For example, records at photoDate 900 without
        // a location, 1000 with id 7, and 1000 with id 5 give id 5 as the cover.
        val cover = day.records.asSequence()
            .map { it.bird }
            .filter { it.latitude != null && it.longitude != null }
            .sortedWith(compareBy<Bird> { it.photoDate }.thenBy { it.id })
            .firstOrNull()
        // If no record is located, the latitude, longitude and source record id are all cleared to
        // null.
        dao.updateDiaryDay(day.diaryDay.copy(
            latitude = cover?.latitude,
            longitude = cover?.longitude,
            locationSourceRecordId = cover?.id
        ))
    }

    /**
     * The key is the year-month-day in the default time zone. If the device's zone changes, the
     * same timestamp can fall on a different key. Locale.US keeps the digits ASCII.
     */
    private fun diaryDayKey(value: Long): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(value))

    /**
     * Local midnight in the default time zone, the same zone diaryDayKey uses, so dayStart
     * lies on the key's date.
     */
    private fun startOfDay(value: Long): Long = Calendar.getInstance().apply {
        timeInMillis = value
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis
}
