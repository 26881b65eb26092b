/*
 * Room data access for the bird, photo and diary tables, with no state of its own. Observe methods
 * return Flows that emit again when the queried tables change, and fetch methods are one-shot
 * suspend reads. Single-row writes sit beside two transactional bulk operations: a restore
 * replaces every table's contents from a snapshot, and account deletion clears them.
 */
package com.draritro.birdy.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.draritro.birdy.model.Bird
import com.draritro.birdy.model.BirdPhoto
import com.draritro.birdy.model.BirdWithPhotos
import com.draritro.birdy.model.DiaryDay
import com.draritro.birdy.model.DiaryDayWithRecords
import com.draritro.birdy.model.DiaryRestoreSnapshot
import com.draritro.birdy.model.PhotoGroup
import com.draritro.birdy.model.SpeciesGuideCover
import kotlinx.coroutines.flow.Flow

@Dao
interface BirdDao {

    // ── 鸟 CRUD ──────────────────────────────────────────

    // observe* 给 UI 提供响应式查询结果；fetch* 为一次性的 suspend 读取。
    @Transaction
    @Query("SELECT * FROM birds ORDER BY created_at DESC")
    fun observeAll(): Flow<List<BirdWithPhotos>>

    /**
     * Same rows and order as observeAll, but read once.
     */
    @Transaction
    @Query("SELECT * FROM birds ORDER BY created_at DESC")
    suspend fun fetchAll(): List<BirdWithPhotos>

    /**
     * Only birds whose latitude and longitude are both set; a row with just one of them is
     * skipped.
     */
    @Transaction
    @Query("SELECT * FROM birds WHERE latitude IS NOT NULL AND longitude IS NOT NULL ORDER BY created_at DESC")
    suspend fun fetchWithLocation(): List<BirdWithPhotos>

    /**
     * Emits null while no bird has this id, and emits again after the row is inserted, updated or
     * deleted.
     */
    @Transaction
    @Query("SELECT * FROM birds WHERE id = :id")
    fun observeById(id: Long): Flow<BirdWithPhotos?>

    @Transaction
    @Query("SELECT * FROM birds WHERE id = :id")
    suspend fun fetchById(id: Long): BirdWithPhotos?

    @Transaction
    @Query("SELECT * FROM birds WHERE content_hash = :hash LIMIT 1")
    suspend fun fetchBirdByContentHash(hash: String): BirdWithPhotos?

    @Transaction
    @Query("SELECT * FROM birds WHERE date_of_find BETWEEN :dayStart AND :dayEnd ORDER BY date_of_find DESC, created_at DESC")
    suspend fun fetchByDate(dayStart: Long, dayEnd: Long): List<BirdWithPhotos>

    /**
     * Exact match on display_name, with no trimming or pattern matching.
     */
    @Transaction
    @Query("SELECT * FROM birds WHERE display_name = :displayName ORDER BY created_at DESC")
    suspend fun fetchByDisplayName(displayName: String): List<BirdWithPhotos>

    @Query("SELECT * FROM species_guide_covers")
    fun observeSpeciesGuideCovers(): Flow<List<SpeciesGuideCover>>

    @Query("SELECT * FROM species_guide_covers")
    suspend fun fetchSpeciesGuideCovers(): List<SpeciesGuideCover>

    @Query("SELECT content_hash FROM birds WHERE content_hash IS NOT NULL")
    suspend fun fetchAllContentHashes(): List<String>

    /**
     * ABORT makes a key conflict throw instead of overwriting; on success the new row id is
     * returned.
     */
    @Insert(onConflict = OnConflictStrategy.Companion.ABORT)
    suspend fun insertBird(bird: Bird): Long

    @Insert(onConflict = OnConflictStrategy.Companion.ABORT)
    suspend fun insertBirds(birds: List<Bird>)

    /**
     * REPLACE deletes any row with the same key before inserting, so covers act as upserts.
     */
    @Insert(onConflict = OnConflictStrategy.Companion.REPLACE)
    suspend fun insertSpeciesGuideCovers(covers: List<SpeciesGuideCover>)

    @Update
    suspend fun updateBird(bird: Bird)

    @Delete
    suspend fun deleteBird(bird: Bird)

    @Query("DELETE FROM species_guide_covers")
    suspend fun deleteAllSpeciesGuideCovers()

    @Query("DELETE FROM birds")
    suspend fun deleteAllBirds()

    /**
     * Upsert of a single cover through REPLACE; calling it twice for the same key keeps only the
     * last cover.
     */
    @Insert(onConflict = OnConflictStrategy.Companion.REPLACE)
    suspend fun setSpeciesGuideCover(cover: SpeciesGuideCover)

    // ── 鸟照片 ──────────────────────────────────────────

    @Insert(onConflict = OnConflictStrategy.Companion.REPLACE)
    suspend fun insertBirdPhoto(photo: BirdPhoto): Long

    /**
     * REPLACE here means a restored or repeated photo with an existing key overwrites the stored
     * row.
     */
    @Insert(onConflict = OnConflictStrategy.Companion.REPLACE)
    suspend fun insertBirdPhotos(photos: List<BirdPhoto>)

    @Update
    suspend fun updateBirdPhoto(photo: BirdPhoto)

    @Delete
    suspend fun deleteBirdPhoto(photo: BirdPhoto)

    // ── 照片 ────────────────────────────────────────────

    @Insert(onConflict = OnConflictStrategy.Companion.ABORT)
    suspend fun insertPhotoGroup(group: PhotoGroup): Long

    @Insert(onConflict = OnConflictStrategy.Companion.ABORT)
    suspend fun insertPhotoGroups(groups: List<PhotoGroup>)

    @Update
    suspend fun updatePhotoGroup(group: PhotoGroup)

    @Delete
    suspend fun deletePhotoGroup(group: PhotoGroup)

    /**
     * Null clears the column; an id with no matching row changes nothing and raises no error.
     */
    @Query("UPDATE bird_records SET location_name = :text WHERE id = :recordId")
    suspend fun updateRecordLocationName(recordId: Long, text: String?)

    // ── 日记 CRUD ────────────────────────────────────────

    @Transaction
    @Query("SELECT * FROM diary_days ORDER BY recorded_date_start DESC")
    suspend fun fetchDiaryDays(): List<DiaryDayWithRecords>

    /**
     * Keyset paging: a null beforeDayStart returns the newest limit days; for the next page, pass
     * the last day's recorded_date_start, and only strictly earlier days come back.
     */
    @Transaction
    @Query(
        """
        SELECT * FROM diary_days
        WHERE :beforeDayStart IS NULL OR recorded_date_start < :beforeDayStart
        ORDER BY recorded_date_start DESC
        LIMIT :limit
        """,
    )
    /**
     * With limit 20, the first call passes null, and each later call passes the cursor taken from
     * the previous page.
     */
    suspend fun fetchDiaryDaysPage(limit: Int, beforeDayStart: Long?): List<DiaryDayWithRecords>

    /**
     * Returns null when no diary day has this id.
     */
    @Transaction
    @Query("SELECT * FROM diary_days WHERE id = :dayId")
    suspend fun fetchDiaryDayById(dayId: Long): DiaryDayWithRecords?

    @Query("SELECT * FROM diary_days WHERE recorded_date_key = :dayKey LIMIT 1")
    suspend fun fetchDiaryDayByKey(dayKey: String): DiaryDay?

    @Insert(onConflict = OnConflictStrategy.Companion.ABORT)
    suspend fun insertDiaryDay(day: DiaryDay): Long

    @Insert(onConflict = OnConflictStrategy.Companion.ABORT)
    suspend fun insertDiaryDays(days: List<DiaryDay>)

    @Update
    suspend fun updateDiaryDay(day: DiaryDay)

    @Delete
    suspend fun deleteDiaryDay(day: DiaryDay)

    @Query("DELETE FROM diary_days")
    suspend fun deleteAllDiaryDays()

    /**
     * Removes diary days that no bird_records row points to through diary_day_id.
     */
    @Query("DELETE FROM diary_days WHERE id NOT IN (SELECT DISTINCT diary_day_id FROM bird_records)")
    suspend fun deleteEmptyDiaryDays()

    /**
     * All steps share one transaction, so an ABORT conflict in any insert rolls back the deletes
     * too and leaves the previous data in place.
     */
    @Transaction
    suspend fun replaceAllForRestore(snapshot: DiaryRestoreSnapshot) {
        deleteAllSpeciesGuideCovers()
        deleteAllBirds()
        deleteAllDiaryDays()
        // Days go in before birds, groups, photos and covers; empty lists skip the insert call.
        if (snapshot.days.isNotEmpty()) {
            insertDiaryDays(snapshot.days)
        }
        if (snapshot.birds.isNotEmpty()) {
            insertBirds(snapshot.birds)
        }
        if (snapshot.groups.isNotEmpty()) {
            insertPhotoGroups(snapshot.groups)
        }
        if (snapshot.photos.isNotEmpty()) {
            insertBirdPhotos(snapshot.photos)
        }
        if (snapshot.covers.isNotEmpty()) {
            insertSpeciesGuideCovers(snapshot.covers)
        }
    }

    /**
     * The same three deletes as the start of a restore, committed together.
     */
    @Transaction
    suspend fun deleteAllForAccountDeletion() {
        deleteAllSpeciesGuideCovers()
        deleteAllBirds()
        deleteAllDiaryDays()
    }
}
