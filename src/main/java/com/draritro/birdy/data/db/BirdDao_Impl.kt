/*
 * Stores and loads the bird diary in a Room database through the SQLite driver API: each method
 * gets a connection from performSuspending, performInTransactionSuspending or createFlow, prepares
 * SQL, binds arguments by 1-based position and maps result rows back into the model classes.
 * Writes go through insert, delete and update adapters built once in init, each pairing a fixed
 * SQL statement with a bind routine for one entity type. Reads that return nested shapes run in
 * two passes over the parent statement: the first collects parent keys, the private
 * __fetchRelationship helpers fill child lists with batched IN queries, and the second builds the
 * result objects. The helpers call one another, so loading a day's birds also loads each bird's
 * photo groups, each group's photos and each bird's day. SpeciesCategory, RecordState and
 * ObservationMediaType are stored as text through one shared Converters instance, and booleans as
 * 0 or 1.
 */
package com.draritro.birdy.data.db

import androidx.collection.LongSparseArray
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.room.util.recursiveFetchLongSparseArray
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.draritro.birdy.model.Bird
import com.draritro.birdy.model.BirdPhoto
import com.draritro.birdy.model.BirdWithPhotos
import com.draritro.birdy.model.DiaryDay
import com.draritro.birdy.model.DiaryDayWithRecords
import com.draritro.birdy.model.DiaryRestoreSnapshot
import com.draritro.birdy.model.ObservationMediaType
import com.draritro.birdy.model.PhotoGroup
import com.draritro.birdy.model.PhotoGroupWithPhotos
import com.draritro.birdy.model.RecordState
import com.draritro.birdy.model.SpeciesCategory
import com.draritro.birdy.model.SpeciesGuideCover

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

/**
 * Holds one RoomDatabase together with the adapters and the converter instance built from it, and
 * keeps no other state between calls. Statements live only for a single call: query methods wrap
 * them in use, and the relationship helpers close theirs in a finally block. Write methods take a
 * writer connection inside a transaction; the plain single-table reads run read-only without one,
 * and every read that triggers relation lookups runs read-only inside a transaction so that the
 * parent query and the child queries see the same data.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName")
public class BirdDao_Impl(
  __db: RoomDatabase,
) : BirdDao {
  /**
   * Source of every connection, transaction and invalidation-driven flow used below; set once in
   * init from the constructor parameter of the same name and never replaced.
   */
  private val __db: RoomDatabase

  /**
   * One Converters instance shared by every bind routine and row reader: the from-methods turn
   * SpeciesCategory, RecordState and ObservationMediaType into the text that is bound, and the
   * to-methods turn the stored text back into those types when rows are read.
   */
  private val __converters: Converters = Converters()

  /**
   * Shared by insertDiaryDay and insertDiaryDays, so both follow the same ignore-on-conflict rule
   * set up in init.
   */
  private val __insertAdapterOfDiaryDay: EntityInsertAdapter<DiaryDay>

  /**
   * Shared by insertBird and insertBirds; under its abort rule a conflicting row throws instead of
   * being skipped.
   */
  private val __insertAdapterOfBird: EntityInsertAdapter<Bird>

  /**
   * Shared by insertPhotoGroup and insertPhotoGroups, with the same abort-on-conflict rule as
   * birds.
   */
  private val __insertAdapterOfPhotoGroup: EntityInsertAdapter<PhotoGroup>

  /**
   * Shared by insertBirdPhoto and insertBirdPhotos; a conflicting photo is skipped rather than
   * failing the call.
   */
  private val __insertAdapterOfBirdPhoto: EntityInsertAdapter<BirdPhoto>

  /**
   * Used only by setSpeciesGuideCover for a single cover.
   */
  private val __insertAdapterOfSpeciesGuideCover: EntityInsertAdapter<SpeciesGuideCover>

  /**
   * Carries the same SQL and binding as the adapter above and is used only by
   * insertSpeciesGuideCovers for lists of covers.
   */
  private val __insertAdapterOfSpeciesGuideCover_1: EntityInsertAdapter<SpeciesGuideCover>

  /**
   * The delete adapters match rows by id alone, so only the id field of the passed entity decides
   * which row is removed; every other field of that object is ignored.
   */
  private val __deleteAdapterOfDiaryDay: EntityDeleteOrUpdateAdapter<DiaryDay>

  private val __deleteAdapterOfBirdPhoto: EntityDeleteOrUpdateAdapter<BirdPhoto>

  private val __deleteAdapterOfPhotoGroup: EntityDeleteOrUpdateAdapter<PhotoGroup>

  private val __deleteAdapterOfBird: EntityDeleteOrUpdateAdapter<Bird>

  /**
   * The update adapters rewrite every column of the row whose id equals the entity's id, so any
   * field the caller left at an older value overwrites what is stored.
   */
  private val __updateAdapterOfDiaryDay: EntityDeleteOrUpdateAdapter<DiaryDay>

  private val __updateAdapterOfBird: EntityDeleteOrUpdateAdapter<Bird>

  private val __updateAdapterOfBirdPhoto: EntityDeleteOrUpdateAdapter<BirdPhoto>

  private val __updateAdapterOfPhotoGroup: EntityDeleteOrUpdateAdapter<PhotoGroup>

  /**
   * Builds all adapters once per DAO instance; each supplies its SQL through createQuery and its
   * argument binding through bind, and the Room adapter base class prepares and runs the statement
   * when insert, insertAndReturnId or handle is called on a connection.
   */
  init {
    // The constructor parameter shadows the property of the same name, which is why the assignment
    // needs the explicit this.
    this.__db = __db
    this.__insertAdapterOfDiaryDay = object : EntityInsertAdapter<DiaryDay>() {
      // nullif(?, 0) turns an id of 0 into NULL so the database assigns the key, while any other
      // id is stored as given. OR IGNORE skips a row that violates a constraint instead of
      // throwing, and insertAndReturnId then reports -1. For example DiaryDay(id = 0, ...) gets
      // the next free id, while DiaryDay(id = 7, ...) is stored as 7, or skipped if it collides
      // with an existing row 7.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `diary_days` (`id`,`dayKey`,`dayStart`,`latitude`,`longitude`,`locationName`,`locationSourceRecordId`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      // Binds by 1-based position in the column list of the INSERT above; adding, removing or
      // reordering a column means changing the SQL and every index here together.
      protected override fun bind(statement: SQLiteStatement, entity: DiaryDay) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.dayKey)
        statement.bindLong(3, entity.dayStart)
        // Nullable fields bind an explicit SQL NULL; latitude and longitude are checked
        // separately, so each is stored or left null on its own.
        val _tmpLatitude: Double? = entity.latitude
        if (_tmpLatitude == null) {
          statement.bindNull(4)
        } else {
          statement.bindDouble(4, _tmpLatitude)
        }
        val _tmpLongitude: Double? = entity.longitude
        if (_tmpLongitude == null) {
          statement.bindNull(5)
        } else {
          statement.bindDouble(5, _tmpLongitude)
        }
        val _tmpLocationName: String? = entity.locationName
        if (_tmpLocationName == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpLocationName)
        }
        // locationSourceRecordId is a nullable Long; null is stored as SQL NULL and read back as
        // null by every diary day reader.
        val _tmpLocationSourceRecordId: Long? = entity.locationSourceRecordId
        if (_tmpLocationSourceRecordId == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpLocationSourceRecordId)
        }
      }
    }
    this.__insertAdapterOfBird = object : EntityInsertAdapter<Bird>() {
      // OR ABORT makes a constraint violation throw from this statement. Because every write
      // method runs inside the transaction opened by performSuspending, the exception rolls back
      // the whole call, so a failing bird in a list leaves none of the list inserted. The nullif
      // rule for id 0 works as for diary days.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `birds` (`id`,`speciesId`,`speciesName`,`chineseName`,`latinName`,`editedName`,`confidence`,`identificationSource`,`coverPhotoIdentifier`,`speciesCategory`,`isManuallyEdited`,`createdAt`,`photoDate`,`latitude`,`longitude`,`recordState`,`diaryDayId`,`locationNameOverride`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Eighteen values bound by position, in the exact order of the column list above; the
      // readers in this class rebuild Bird with the same field order.
      protected override fun bind(statement: SQLiteStatement, entity: Bird) {
        statement.bindLong(1, entity.id)
        // speciesId is an Int in the model but SQLite integers are bound as Long, so it is widened
        // here and narrowed again with toInt when rows are read.
        val _tmpSpeciesId: Int? = entity.speciesId
        if (_tmpSpeciesId == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmpSpeciesId.toLong())
        }
        statement.bindText(3, entity.speciesName)
        val _tmpChineseName: String? = entity.chineseName
        if (_tmpChineseName == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpChineseName)
        }
        val _tmpLatinName: String? = entity.latinName
        if (_tmpLatinName == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpLatinName)
        }
        val _tmpEditedName: String? = entity.editedName
        if (_tmpEditedName == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpEditedName)
        }
        val _tmpConfidence: Double? = entity.confidence
        if (_tmpConfidence == null) {
          statement.bindNull(7)
        } else {
          statement.bindDouble(7, _tmpConfidence)
        }
        val _tmpIdentificationSource: String? = entity.identificationSource
        if (_tmpIdentificationSource == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpIdentificationSource)
        }
        val _tmpCoverPhotoIdentifier: String? = entity.coverPhotoIdentifier
        if (_tmpCoverPhotoIdentifier == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpCoverPhotoIdentifier)
        }
        // speciesCategory is non-null and stored as the text the converter produces; every bird
        // reader turns it back with toSpeciesCategory on the same column.
        statement.bindText(10,
            __converters.fromSpeciesCategory(entity.speciesCategory))
        // SQLite has no boolean type: true is stored as 1 and false as 0, and the readers treat
        // any non-zero value as true.
        val _tmp: Int = if (entity.isManuallyEdited) 1 else 0
        statement.bindLong(11, _tmp.toLong())
        statement.bindLong(12, entity.createdAt)
        statement.bindLong(13, entity.photoDate)
        val _tmpLatitude: Double? = entity.latitude
        if (_tmpLatitude == null) {
          statement.bindNull(14)
        } else {
          statement.bindDouble(14, _tmpLatitude)
        }
        val _tmpLongitude: Double? = entity.longitude
        if (_tmpLongitude == null) {
          statement.bindNull(15)
        } else {
          statement.bindDouble(15, _tmpLongitude)
        }
        // recordState is non-null and stored as converter text; the readers use toRecordState on
        // the same column.
        statement.bindText(16, __converters.fromRecordState(entity.recordState))
        // A null diaryDayId leaves the bird outside any diary day; such a bird is never picked up
        // by the diaryDayId IN (...) lookup in __fetchRelationshipBirds, and its BirdWithPhotos
        // carries a null day.
        val _tmpDiaryDayId: Long? = entity.diaryDayId
        if (_tmpDiaryDayId == null) {
          statement.bindNull(17)
        } else {
          statement.bindLong(17, _tmpDiaryDayId)
        }
        // Null here means no override; updateRecordLocationName writes this same column on its own
        // without touching the rest of the row.
        val _tmpLocationNameOverride: String? = entity.locationNameOverride
        if (_tmpLocationNameOverride == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpLocationNameOverride)
        }
      }
    }
    this.__insertAdapterOfPhotoGroup = object : EntityInsertAdapter<PhotoGroup>() {
      // birdId is bound as a plain Long with no null path, so every group row holds a bird id; the
      // abort rule turns conflicts into exceptions that roll back the calling write.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `photo_groups` (`id`,`birdId`,`sortIndex`,`mediaType`,`textContent`) VALUES (nullif(?, 0),?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PhotoGroup) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.birdId)
        statement.bindLong(3, entity.sortIndex.toLong())
        // The group's mediaType goes through the converter as ObservationMediaType, unlike
        // BirdPhoto.mediaType, which is bound as a raw string.
        statement.bindText(4, __converters.fromObservationMediaType(entity.mediaType))
        val _tmpTextContent: String? = entity.textContent
        if (_tmpTextContent == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpTextContent)
        }
      }
    }
    this.__insertAdapterOfBirdPhoto = object : EntityInsertAdapter<BirdPhoto>() {
      // OR IGNORE means a photo that breaks a constraint is skipped without an error:
      // insertBirdPhoto then returns -1, and insertBirdPhotos carries on with the remaining photos
      // of its list.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `bird_photos` (`id`,`photoGroupId`,`assetIdentifier`,`mimeType`,`contentHash`,`capturedAt`,`latitude`,`longitude`,`mediaType`,`duration`,`localVideoFilename`,`sortIndex`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: BirdPhoto) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.photoGroupId)
        statement.bindText(3, entity.assetIdentifier)
        statement.bindText(4, entity.mimeType)
        val _tmpContentHash: String? = entity.contentHash
        if (_tmpContentHash == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpContentHash)
        }
        val _tmpCapturedAt: Long? = entity.capturedAt
        if (_tmpCapturedAt == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpCapturedAt)
        }
        val _tmpLatitude: Double? = entity.latitude
        if (_tmpLatitude == null) {
          statement.bindNull(7)
        } else {
          statement.bindDouble(7, _tmpLatitude)
        }
        val _tmpLongitude: Double? = entity.longitude
        if (_tmpLongitude == null) {
          statement.bindNull(8)
        } else {
          statement.bindDouble(8, _tmpLongitude)
        }
        // BirdPhoto.mediaType is already a String and is bound as it stands, with no converter and
        // no null branch.
        statement.bindText(9, entity.mediaType)
        val _tmpDuration: Double? = entity.duration
        if (_tmpDuration == null) {
          statement.bindNull(10)
        } else {
          statement.bindDouble(10, _tmpDuration)
        }
        val _tmpLocalVideoFilename: String? = entity.localVideoFilename
        if (_tmpLocalVideoFilename == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpLocalVideoFilename)
        }
        // sortIndex is an Int widened to Long for binding and narrowed with toInt when photos are
        // read back.
        statement.bindLong(12, entity.sortIndex.toLong())
      }
    }
    this.__insertAdapterOfSpeciesGuideCover = object : EntityInsertAdapter<SpeciesGuideCover>() {
      // OR REPLACE deletes any existing row that collides on a unique or primary key and then
      // inserts this one, so a cover that collides on speciesKey swaps in the new assetIdentifier
      // instead of failing. No nullif is used, so the caller's speciesKey is always the stored
      // value.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `species_guide_covers` (`speciesKey`,`assetIdentifier`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SpeciesGuideCover) {
        statement.bindText(1, entity.speciesKey)
        statement.bindText(2, entity.assetIdentifier)
      }
    }
    // insertSpeciesGuideCovers binds each cover of its list through this adapter in turn, so when
    // two covers in one list collide on speciesKey the later one is the one kept.
    this.__insertAdapterOfSpeciesGuideCover_1 = object : EntityInsertAdapter<SpeciesGuideCover>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `species_guide_covers` (`speciesKey`,`assetIdentifier`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SpeciesGuideCover) {
        statement.bindText(1, entity.speciesKey)
        statement.bindText(2, entity.assetIdentifier)
      }
    }
    // handle binds the id and runs the DELETE; an id that matches no row deletes nothing and
    // raises no error.
    this.__deleteAdapterOfDiaryDay = object : EntityDeleteOrUpdateAdapter<DiaryDay>() {
      protected override fun createQuery(): String = "DELETE FROM `diary_days` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: DiaryDay) {
        statement.bindLong(1, entity.id)
      }
    }
    this.__deleteAdapterOfBirdPhoto = object : EntityDeleteOrUpdateAdapter<BirdPhoto>() {
      protected override fun createQuery(): String = "DELETE FROM `bird_photos` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: BirdPhoto) {
        statement.bindLong(1, entity.id)
      }
    }
    this.__deleteAdapterOfPhotoGroup = object : EntityDeleteOrUpdateAdapter<PhotoGroup>() {
      protected override fun createQuery(): String = "DELETE FROM `photo_groups` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: PhotoGroup) {
        statement.bindLong(1, entity.id)
      }
    }
    // This statement touches only the birds table; it issues nothing against photo_groups,
    // bird_photos or diary_days itself.
    this.__deleteAdapterOfBird = object : EntityDeleteOrUpdateAdapter<Bird>() {
      protected override fun createQuery(): String = "DELETE FROM `birds` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Bird) {
        statement.bindLong(1, entity.id)
      }
    }
    // UPDATE OR ABORT sets every column, id included, on the row matched by the id bound last.
    // Both ids come from the same entity.id, so this path never moves a row to a new key.
    this.__updateAdapterOfDiaryDay = object : EntityDeleteOrUpdateAdapter<DiaryDay>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `diary_days` SET `id` = ?,`dayKey` = ?,`dayStart` = ?,`latitude` = ?,`longitude` = ?,`locationName` = ?,`locationSourceRecordId` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: DiaryDay) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.dayKey)
        statement.bindLong(3, entity.dayStart)
        val _tmpLatitude: Double? = entity.latitude
        if (_tmpLatitude == null) {
          statement.bindNull(4)
        } else {
          statement.bindDouble(4, _tmpLatitude)
        }
        val _tmpLongitude: Double? = entity.longitude
        if (_tmpLongitude == null) {
          statement.bindNull(5)
        } else {
          statement.bindDouble(5, _tmpLongitude)
        }
        val _tmpLocationName: String? = entity.locationName
        if (_tmpLocationName == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpLocationName)
        }
        val _tmpLocationSourceRecordId: Long? = entity.locationSourceRecordId
        if (_tmpLocationSourceRecordId == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpLocationSourceRecordId)
        }
        // Position 8 is the WHERE id and repeats entity.id; an entity whose id matches no row
        // updates nothing and raises no error.
        statement.bindLong(8, entity.id)
      }
    }
    this.__updateAdapterOfBird = object : EntityDeleteOrUpdateAdapter<Bird>() {
      // Rewrites all 18 columns of the bird matched by id. A constraint conflict aborts the
      // statement, and inside the surrounding write transaction it fails the whole call.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `birds` SET `id` = ?,`speciesId` = ?,`speciesName` = ?,`chineseName` = ?,`latinName` = ?,`editedName` = ?,`confidence` = ?,`identificationSource` = ?,`coverPhotoIdentifier` = ?,`speciesCategory` = ?,`isManuallyEdited` = ?,`createdAt` = ?,`photoDate` = ?,`latitude` = ?,`longitude` = ?,`recordState` = ?,`diaryDayId` = ?,`locationNameOverride` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Bird) {
        statement.bindLong(1, entity.id)
        val _tmpSpeciesId: Int? = entity.speciesId
        if (_tmpSpeciesId == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmpSpeciesId.toLong())
        }
        statement.bindText(3, entity.speciesName)
        val _tmpChineseName: String? = entity.chineseName
        if (_tmpChineseName == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpChineseName)
        }
        val _tmpLatinName: String? = entity.latinName
        if (_tmpLatinName == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpLatinName)
        }
        val _tmpEditedName: String? = entity.editedName
        if (_tmpEditedName == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpEditedName)
        }
        val _tmpConfidence: Double? = entity.confidence
        if (_tmpConfidence == null) {
          statement.bindNull(7)
        } else {
          statement.bindDouble(7, _tmpConfidence)
        }
        val _tmpIdentificationSource: String? = entity.identificationSource
        if (_tmpIdentificationSource == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpIdentificationSource)
        }
        val _tmpCoverPhotoIdentifier: String? = entity.coverPhotoIdentifier
        if (_tmpCoverPhotoIdentifier == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpCoverPhotoIdentifier)
        }
        statement.bindText(10,
            __converters.fromSpeciesCategory(entity.speciesCategory))
        val _tmp: Int = if (entity.isManuallyEdited) 1 else 0
        statement.bindLong(11, _tmp.toLong())
        statement.bindLong(12, entity.createdAt)
        statement.bindLong(13, entity.photoDate)
        val _tmpLatitude: Double? = entity.latitude
        if (_tmpLatitude == null) {
          statement.bindNull(14)
        } else {
          statement.bindDouble(14, _tmpLatitude)
        }
        val _tmpLongitude: Double? = entity.longitude
        if (_tmpLongitude == null) {
          statement.bindNull(15)
        } else {
          statement.bindDouble(15, _tmpLongitude)
        }
        statement.bindText(16, __converters.fromRecordState(entity.recordState))
        val _tmpDiaryDayId: Long? = entity.diaryDayId
        if (_tmpDiaryDayId == null) {
          statement.bindNull(17)
        } else {
          statement.bindLong(17, _tmpDiaryDayId)
        }
        val _tmpLocationNameOverride: String? = entity.locationNameOverride
        if (_tmpLocationNameOverride == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpLocationNameOverride)
        }
        // Position 19 feeds the WHERE clause; it repeats entity.id, so the row being changed and
        // the id written into it are always the same.
        statement.bindLong(19, entity.id)
      }
    }
    this.__updateAdapterOfBirdPhoto = object : EntityDeleteOrUpdateAdapter<BirdPhoto>() {
      // Rewrites all 12 photo columns of the row matched by id, including photoGroupId, so passing
      // a photo with a different photoGroupId moves it to that group.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `bird_photos` SET `id` = ?,`photoGroupId` = ?,`assetIdentifier` = ?,`mimeType` = ?,`contentHash` = ?,`capturedAt` = ?,`latitude` = ?,`longitude` = ?,`mediaType` = ?,`duration` = ?,`localVideoFilename` = ?,`sortIndex` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: BirdPhoto) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.photoGroupId)
        statement.bindText(3, entity.assetIdentifier)
        statement.bindText(4, entity.mimeType)
        val _tmpContentHash: String? = entity.contentHash
        if (_tmpContentHash == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpContentHash)
        }
        val _tmpCapturedAt: Long? = entity.capturedAt
        if (_tmpCapturedAt == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpCapturedAt)
        }
        val _tmpLatitude: Double? = entity.latitude
        if (_tmpLatitude == null) {
          statement.bindNull(7)
        } else {
          statement.bindDouble(7, _tmpLatitude)
        }
        val _tmpLongitude: Double? = entity.longitude
        if (_tmpLongitude == null) {
          statement.bindNull(8)
        } else {
          statement.bindDouble(8, _tmpLongitude)
        }
        statement.bindText(9, entity.mediaType)
        val _tmpDuration: Double? = entity.duration
        if (_tmpDuration == null) {
          statement.bindNull(10)
        } else {
          statement.bindDouble(10, _tmpDuration)
        }
        val _tmpLocalVideoFilename: String? = entity.localVideoFilename
        if (_tmpLocalVideoFilename == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpLocalVideoFilename)
        }
        statement.bindLong(12, entity.sortIndex.toLong())
        // Position 13 feeds the WHERE clause with the same entity.id bound at position 1.
        statement.bindLong(13, entity.id)
      }
    }
    this.__updateAdapterOfPhotoGroup = object : EntityDeleteOrUpdateAdapter<PhotoGroup>() {
      // Rewrites all five group columns of the row matched by id; changing birdId here moves the
      // group, and the photos that point at its id, under another bird.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `photo_groups` SET `id` = ?,`birdId` = ?,`sortIndex` = ?,`mediaType` = ?,`textContent` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: PhotoGroup) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.birdId)
        statement.bindLong(3, entity.sortIndex.toLong())
        statement.bindText(4, __converters.fromObservationMediaType(entity.mediaType))
        val _tmpTextContent: String? = entity.textContent
        if (_tmpTextContent == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpTextContent)
        }
        // Position 6 feeds the WHERE clause with the same id bound at position 1.
        statement.bindLong(6, entity.id)
      }
    }
  }

  /**
   * performSuspending(__db, false, true) runs the block on a writer connection inside a
   * transaction. The result is the new rowid, or -1 when OR IGNORE skipped the row, so callers
   * must check for -1 before using it as a key; with id 0 and no conflict it is the key the
   * database chose.
   */
  public override suspend fun insertDiaryDay(day: DiaryDay): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfDiaryDay.insertAndReturnId(_connection, day)
    _result
  }

  /**
   * Returns the new rowid; on a constraint conflict it throws instead of returning -1, because the
   * birds statement uses OR ABORT.
   */
  public override suspend fun insertBird(bird: Bird): Long = performSuspending(__db, false, true) {
      _connection ->
    val _result: Long = __insertAdapterOfBird.insertAndReturnId(_connection, bird)
    _result
  }

  /**
   * Returns the new group's rowid; a conflict throws, as with birds, and rolls back this single
   * insert.
   */
  public override suspend fun insertPhotoGroup(group: PhotoGroup): Long =
      performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfPhotoGroup.insertAndReturnId(_connection, group)
    _result
  }

  /**
   * Returns the new photo's rowid, or -1 when a constraint conflict made OR IGNORE skip it.
   */
  public override suspend fun insertBirdPhoto(photo: BirdPhoto): Long =
      performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfBirdPhoto.insertAndReturnId(_connection, photo)
    _result
  }

  /**
   * Adds or replaces one cover; the replace rule means calling it twice for the same key leaves
   * one row holding the second assetIdentifier.
   */
  public override suspend fun setSpeciesGuideCover(cover: SpeciesGuideCover): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSpeciesGuideCover.insert(_connection, cover)
  }

  /**
   * Inserts the list within one transaction; rows that conflict are skipped one by one and no ids
   * come back, so the caller cannot tell which days were stored and which were ignored.
   */
  public override suspend fun insertDiaryDays(days: List<DiaryDay>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDiaryDay.insert(_connection, days)
  }

  /**
   * All or nothing: the first conflicting bird throws and the transaction rolls back, so no bird
   * from the list stays inserted.
   */
  public override suspend fun insertBirds(birds: List<Bird>): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfBird.insert(_connection, birds)
  }

  /**
   * Same all-or-nothing behaviour as insertBirds, because groups also use the abort rule.
   */
  public override suspend fun insertPhotoGroups(groups: List<PhotoGroup>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPhotoGroup.insert(_connection, groups)
  }

  /**
   * Photos that conflict are skipped silently while the rest of the list is inserted in the same
   * transaction.
   */
  public override suspend fun insertBirdPhotos(photos: List<BirdPhoto>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfBirdPhoto.insert(_connection, photos)
  }

  /**
   * Writes every cover in one transaction; an existing cover that collides is replaced rather than
   * rejected.
   */
  public override suspend fun insertSpeciesGuideCovers(covers: List<SpeciesGuideCover>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSpeciesGuideCover_1.insert(_connection, covers)
  }

  /**
   * Removes the diary_days row with day.id; birds that still hold that id in diaryDayId are not
   * touched by this statement.
   */
  public override suspend fun deleteDiaryDay(day: DiaryDay): Unit = performSuspending(__db, false,
      true) { _connection ->
    __deleteAdapterOfDiaryDay.handle(_connection, day)
  }

  /**
   * Removes the bird_photos row with photo.id only; its group and bird rows stay as they are.
   */
  public override suspend fun deleteBirdPhoto(photo: BirdPhoto): Unit =
      performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfBirdPhoto.handle(_connection, photo)
  }

  /**
   * Removes the photo_groups row with group.id only; this statement does not delete the photos
   * that point at it.
   */
  public override suspend fun deletePhotoGroup(group: PhotoGroup): Unit =
      performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfPhotoGroup.handle(_connection, group)
  }

  /**
   * Removes the birds row with bird.id via the delete adapter; an unknown id changes nothing.
   */
  public override suspend fun deleteBird(bird: Bird): Unit = performSuspending(__db, false, true) {
      _connection ->
    __deleteAdapterOfBird.handle(_connection, bird)
  }

  /**
   * Writes every field of day back to the row with day.id; an id with no row is a silent no-op.
   */
  public override suspend fun updateDiaryDay(day: DiaryDay): Unit = performSuspending(__db, false,
      true) { _connection ->
    __updateAdapterOfDiaryDay.handle(_connection, day)
  }

  /**
   * Writes every field of bird back to the row with bird.id, so a caller that changes one field
   * must pass the full, current object.
   */
  public override suspend fun updateBird(bird: Bird): Unit = performSuspending(__db, false, true) {
      _connection ->
    __updateAdapterOfBird.handle(_connection, bird)
  }

  /**
   * Writes every field of photo back to its row, as the update adapter binds all twelve columns.
   */
  public override suspend fun updateBirdPhoto(photo: BirdPhoto): Unit =
      performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfBirdPhoto.handle(_connection, photo)
  }

  /**
   * Writes every field of group back to its row, including birdId and sortIndex.
   */
  public override suspend fun updatePhotoGroup(group: PhotoGroup): Unit =
      performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfPhotoGroup.handle(_connection, group)
  }

  /**
   * Runs the interface's own body for this method through super inside one transaction, so all
   * statements it issues commit together or, if any throws, none of them take effect.
   */
  public override suspend fun deleteAllForAccountDeletion(): Unit =
      performInTransactionSuspending(__db) {
        super@BirdDao_Impl.deleteAllForAccountDeletion()
      }

  /**
   * Runs the interface's own restore body inside one transaction, so the deletes and inserts it
   * performs for the snapshot commit as one unit, and a failure part way through rolls back to the
   * data as it was before the call.
   */
  public override suspend fun replaceAllForRestore(snapshot: DiaryRestoreSnapshot): Unit =
      performInTransactionSuspending(__db) {
        super@BirdDao_Impl.replaceAllForRestore(snapshot)
      }

  /**
   * Read-only without a transaction (true, false), since it is a single statement with no relation
   * lookups. Returns the first row whose dayKey equals the argument, or null when none matches;
   * LIMIT 1 means only one row is ever read.
   */
  public override suspend fun fetchDiaryDayByKey(dayKey: String): DiaryDay? =
      performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM diary_days WHERE dayKey = ? LIMIT 1"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, dayKey)
      // Column positions are looked up by name in the SELECT * result, so the reader follows the
      // table's column order, and getColumnIndexOrThrow throws if a needed column is missing.
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfDayKey: Int = getColumnIndexOrThrow(_stmt, "dayKey")
      val _columnIndexOfDayStart: Int = getColumnIndexOrThrow(_stmt, "dayStart")
      val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
      val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
      val _columnIndexOfLocationName: Int = getColumnIndexOrThrow(_stmt, "locationName")
      val _columnIndexOfLocationSourceRecordId: Int = getColumnIndexOrThrow(_stmt,
          "locationSourceRecordId")
      // step returning false means no row matched, which becomes the null result below.
      val _result: DiaryDay?
      if (_stmt.step()) {
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpDayKey: String
        _tmpDayKey = _stmt.getText(_columnIndexOfDayKey)
        val _tmpDayStart: Long
        _tmpDayStart = _stmt.getLong(_columnIndexOfDayStart)
        val _tmpLatitude: Double?
        if (_stmt.isNull(_columnIndexOfLatitude)) {
          _tmpLatitude = null
        } else {
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
        }
        val _tmpLongitude: Double?
        if (_stmt.isNull(_columnIndexOfLongitude)) {
          _tmpLongitude = null
        } else {
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
        }
        val _tmpLocationName: String?
        if (_stmt.isNull(_columnIndexOfLocationName)) {
          _tmpLocationName = null
        } else {
          _tmpLocationName = _stmt.getText(_columnIndexOfLocationName)
        }
        val _tmpLocationSourceRecordId: Long?
        if (_stmt.isNull(_columnIndexOfLocationSourceRecordId)) {
          _tmpLocationSourceRecordId = null
        } else {
          _tmpLocationSourceRecordId = _stmt.getLong(_columnIndexOfLocationSourceRecordId)
        }
        _result =
            DiaryDay(_tmpId, _tmpDayKey, _tmpDayStart, _tmpLatitude, _tmpLongitude, _tmpLocationName,
            _tmpLocationSourceRecordId)
      } else {
        _result = null
      }
      _result
    }
  }

  /**
   * Read-only inside a transaction so the day query and the batched bird lookup see the same rows.
   * Returns every diary day with dayStart descending, each with its birds; a day without birds
   * gets an empty list, never null.
   */
  public override suspend fun fetchDiaryDays(): List<DiaryDayWithRecords> =
      performSuspending(__db, true, true) { _connection ->
    val _sql: String = "SELECT * FROM diary_days ORDER BY dayStart DESC"
    _connection.prepare(_sql).use { _stmt ->
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfDayKey: Int = getColumnIndexOrThrow(_stmt, "dayKey")
      val _columnIndexOfDayStart: Int = getColumnIndexOrThrow(_stmt, "dayStart")
      val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
      val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
      val _columnIndexOfLocationName: Int = getColumnIndexOrThrow(_stmt, "locationName")
      val _columnIndexOfLocationSourceRecordId: Int = getColumnIndexOrThrow(_stmt,
          "locationSourceRecordId")
      // Maps each day id to a list that __fetchRelationshipBirds appends into; seeding an empty
      // list for every id is what gives birdless days an empty list.
      val _collectionRecords: LongSparseArray<MutableList<BirdWithPhotos>> =
          LongSparseArray<MutableList<BirdWithPhotos>>()
      // First pass: only the ids are read here, and containsKey keeps a repeated id from replacing
      // a list that is already registered.
      while (_stmt.step()) {
        val _tmpKey: Long
        _tmpKey = _stmt.getLong(_columnIndexOfId)
        if (!_collectionRecords.containsKey(_tmpKey)) {
          _collectionRecords.put(_tmpKey, ArrayList<BirdWithPhotos>())
        }
      }
      // reset rewinds the same prepared statement so the second pass walks the identical rows
      // again; without it step would return false at once and the result would be empty.
      _stmt.reset()
      // Fills every list with one batched query, split again above 999 ids, before any
      // DiaryDayWithRecords is built, because the second pass hands these lists over as they
      // stand.
      __fetchRelationshipBirds(_connection, _collectionRecords)
      val _result: MutableList<DiaryDayWithRecords> = ArrayList<DiaryDayWithRecords>()
      while (_stmt.step()) {
        val _item: DiaryDayWithRecords
        val _tmpDay: DiaryDay
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpDayKey: String
        _tmpDayKey = _stmt.getText(_columnIndexOfDayKey)
        val _tmpDayStart: Long
        _tmpDayStart = _stmt.getLong(_columnIndexOfDayStart)
        val _tmpLatitude: Double?
        if (_stmt.isNull(_columnIndexOfLatitude)) {
          _tmpLatitude = null
        } else {
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
        }
        val _tmpLongitude: Double?
        if (_stmt.isNull(_columnIndexOfLongitude)) {
          _tmpLongitude = null
        } else {
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
        }
        val _tmpLocationName: String?
        if (_stmt.isNull(_columnIndexOfLocationName)) {
          _tmpLocationName = null
        } else {
          _tmpLocationName = _stmt.getText(_columnIndexOfLocationName)
        }
        val _tmpLocationSourceRecordId: Long?
        if (_stmt.isNull(_columnIndexOfLocationSourceRecordId)) {
          _tmpLocationSourceRecordId = null
        } else {
          _tmpLocationSourceRecordId = _stmt.getLong(_columnIndexOfLocationSourceRecordId)
        }
        _tmpDay =
            DiaryDay(_tmpId, _tmpDayKey, _tmpDayStart, _tmpLatitude, _tmpLongitude, _tmpLocationName,
            _tmpLocationSourceRecordId)
        val _tmpRecordsCollection: List<BirdWithPhotos>?
        val _tmpKey_1: Long
        _tmpKey_1 = _stmt.getLong(_columnIndexOfId)
        // The first pass registered every id read here, so the lookup finds a list; the error
        // branch is reached only if the rows differed between the two passes, which the
        // surrounding read transaction keeps from happening.
        _tmpRecordsCollection = _collectionRecords.get(_tmpKey_1)
        if (_tmpRecordsCollection == null) {
          error("Required value was null.")
        }
        // The list passed in is the same object the relation loader filled, so the order of birds
        // inside it is the order in which that loader's query returned them.
        _item = DiaryDayWithRecords(_tmpDay, _tmpRecordsCollection)
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * Keyset paging by dayStart: a null beforeDayStart returns the newest limit days, and passing
   * the dayStart of the last day on one page asks for days strictly older than it. For example,
   * with days at dayStart 300, 200 and 100 and limit 2, the first call returns 300 and 200, and a
   * call with 200 returns 100.
   */
  public override suspend fun fetchDiaryDaysPage(limit: Int, beforeDayStart: Long?):
      List<DiaryDayWithRecords> = performSuspending(__db, true, true) { _connection ->
    val _sql: String =
        "SELECT * FROM diary_days WHERE (? IS NULL OR dayStart < ?) ORDER BY dayStart DESC LIMIT ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // The SQL reads the cursor twice, in ? IS NULL and in dayStart < ?, so the same value goes
      // to positions 1 and 2; when it is null the first test is true for every row and no dayStart
      // filter applies.
      if (beforeDayStart == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, beforeDayStart)
      }
      _argIndex = 2
      if (beforeDayStart == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, beforeDayStart)
      }
      _argIndex = 3
      // limit is bound as an integer; SQLite treats a negative LIMIT as no upper bound and a LIMIT
      // of 0 as returning no rows, in which case the bird lookup is skipped because its map is
      // empty.
      _stmt.bindLong(_argIndex, limit.toLong())
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfDayKey: Int = getColumnIndexOrThrow(_stmt, "dayKey")
      val _columnIndexOfDayStart: Int = getColumnIndexOrThrow(_stmt, "dayStart")
      val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
      val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
      val _columnIndexOfLocationName: Int = getColumnIndexOrThrow(_stmt, "locationName")
      val _columnIndexOfLocationSourceRecordId: Int = getColumnIndexOrThrow(_stmt,
          "locationSourceRecordId")
      val _collectionRecords: LongSparseArray<MutableList<BirdWithPhotos>> =
          LongSparseArray<MutableList<BirdWithPhotos>>()
      while (_stmt.step()) {
        val _tmpKey: Long
        _tmpKey = _stmt.getLong(_columnIndexOfId)
        if (!_collectionRecords.containsKey(_tmpKey)) {
          _collectionRecords.put(_tmpKey, ArrayList<BirdWithPhotos>())
        }
      }
      // Rewind before the second pass, exactly as in fetchDiaryDays; the bound arguments stay in
      // place across reset, so the same page is read again.
      _stmt.reset()
      // Birds are fetched only for the days on this page, because the map holds just the ids read
      // in the first pass.
      __fetchRelationshipBirds(_connection, _collectionRecords)
      val _result: MutableList<DiaryDayWithRecords> = ArrayList<DiaryDayWithRecords>()
      while (_stmt.step()) {
        val _item: DiaryDayWithRecords
        val _tmpDay: DiaryDay
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpDayKey: String
        _tmpDayKey = _stmt.getText(_columnIndexOfDayKey)
        val _tmpDayStart: Long
        _tmpDayStart = _stmt.getLong(_columnIndexOfDayStart)
        val _tmpLatitude: Double?
        if (_stmt.isNull(_columnIndexOfLatitude)) {
          _tmpLatitude = null
        } else {
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
        }
        val _tmpLongitude: Double?
        if (_stmt.isNull(_columnIndexOfLongitude)) {
          _tmpLongitude = null
        } else {
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
        }
        val _tmpLocationName: String?
        if (_stmt.isNull(_columnIndexOfLocationName)) {
          _tmpLocationName = null
        } else {
          _tmpLocationName = _stmt.getText(_columnIndexOfLocationName)
        }
        val _tmpLocationSourceRecordId: Long?
        if (_stmt.isNull(_columnIndexOfLocationSourceRecordId)) {
          _tmpLocationSourceRecordId = null
        } else {
          _tmpLocationSourceRecordId = _stmt.getLong(_columnIndexOfLocationSourceRecordId)
        }
        _tmpDay =
            DiaryDay(_tmpId, _tmpDayKey, _tmpDayStart, _tmpLatitude, _tmpLongitude, _tmpLocationName,
            _tmpLocationSourceRecordId)
        val _tmpRecordsCollection: List<BirdWithPhotos>?
        val _tmpKey_1: Long
        _tmpKey_1 = _stmt.getLong(_columnIndexOfId)
        // Every id on the page was registered in the first pass, so this finds the list filled by
        // the bird lookup.
        _tmpRecordsCollection = _collectionRecords.get(_tmpKey_1)
        if (_tmpRecordsCollection == null) {
          error("Required value was null.")
        }
        _item = DiaryDayWithRecords(_tmpDay, _tmpRecordsCollection)
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * Same two-pass loading as fetchDiaryDays for at most one day; returns null when dayId matches
   * no row, and otherwise that day with its birds, possibly an empty list.
   */
  public override suspend fun fetchDiaryDayById(dayId: Long): DiaryDayWithRecords? =
      performSuspending(__db, true, true) { _connection ->
    val _sql: String = "SELECT * FROM diary_days WHERE id = ? LIMIT 1"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, dayId)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfDayKey: Int = getColumnIndexOrThrow(_stmt, "dayKey")
      val _columnIndexOfDayStart: Int = getColumnIndexOrThrow(_stmt, "dayStart")
      val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
      val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
      val _columnIndexOfLocationName: Int = getColumnIndexOrThrow(_stmt, "locationName")
      val _columnIndexOfLocationSourceRecordId: Int = getColumnIndexOrThrow(_stmt,
          "locationSourceRecordId")
      val _collectionRecords: LongSparseArray<MutableList<BirdWithPhotos>> =
          LongSparseArray<MutableList<BirdWithPhotos>>()
      // The first pass still loops although LIMIT 1 yields at most one row; when nothing matched
      // the map stays empty and the bird lookup returns at once.
      while (_stmt.step()) {
        val _tmpKey: Long
        _tmpKey = _stmt.getLong(_columnIndexOfId)
        if (!_collectionRecords.containsKey(_tmpKey)) {
          _collectionRecords.put(_tmpKey, ArrayList<BirdWithPhotos>())
        }
      }
      // Rewinds to read the single row again after the lookup; with no matching row the next step
      // returns false and the result is null.
      _stmt.reset()
      __fetchRelationshipBirds(_connection, _collectionRecords)
      val _result: DiaryDayWithRecords?
      if (_stmt.step()) {
        val _tmpDay: DiaryDay
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpDayKey: String
        _tmpDayKey = _stmt.getText(_columnIndexOfDayKey)
        val _tmpDayStart: Long
        _tmpDayStart = _stmt.getLong(_columnIndexOfDayStart)
        val _tmpLatitude: Double?
        if (_stmt.isNull(_columnIndexOfLatitude)) {
          _tmpLatitude = null
        } else {
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
        }
        val _tmpLongitude: Double?
        if (_stmt.isNull(_columnIndexOfLongitude)) {
          _tmpLongitude = null
        } else {
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
        }
        val _tmpLocationName: String?
        if (_stmt.isNull(_columnIndexOfLocationName)) {
          _tmpLocationName = null
        } else {
          _tmpLocationName = _stmt.getText(_columnIndexOfLocationName)
        }
        val _tmpLocationSourceRecordId: Long?
        if (_stmt.isNull(_columnIndexOfLocationSourceRecordId)) {
          _tmpLocationSourceRecordId = null
        } else {
          _tmpLocationSourceRecordId = _stmt.getLong(_columnIndexOfLocationSourceRecordId)
        }
        _tmpDay =
            DiaryDay(_tmpId, _tmpDayKey, _tmpDayStart, _tmpLatitude, _tmpLongitude, _tmpLocationName,
            _tmpLocationSourceRecordId)
        val _tmpRecordsCollection: List<BirdWithPhotos>
        val _tmpKey_1: Long
        _tmpKey_1 = _stmt.getLong(_columnIndexOfId)
        // The bird list for this id was seeded in the first pass, so the error branch is reached
        // only if the row changed between the passes.
        val _tmpRecordsCollection_1: List<BirdWithPhotos>? = _collectionRecords.get(_tmpKey_1)
        if (_tmpRecordsCollection_1 == null) {
          error("Required value was null.")
        }
        _tmpRecordsCollection = _tmpRecordsCollection_1
        _result = DiaryDayWithRecords(_tmpDay, _tmpRecordsCollection)
      } else {
        _result = null
      }
      _result
    }
  }

  /**
   * Loads every bird with photoDate descending, each with its photo groups, each group's photos
   * and the diary day it points at. Runs as a read transaction, so the birds query and the
   * relation queries it triggers agree with one another.
   */
  public override suspend fun fetchAll(): List<BirdWithPhotos> = performSuspending(__db, true, true)
      { _connection ->
    val _sql: String = "SELECT * FROM birds ORDER BY photoDate DESC"
    _connection.prepare(_sql).use { _stmt ->
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfSpeciesId: Int = getColumnIndexOrThrow(_stmt, "speciesId")
      val _columnIndexOfSpeciesName: Int = getColumnIndexOrThrow(_stmt, "speciesName")
      val _columnIndexOfChineseName: Int = getColumnIndexOrThrow(_stmt, "chineseName")
      val _columnIndexOfLatinName: Int = getColumnIndexOrThrow(_stmt, "latinName")
      val _columnIndexOfEditedName: Int = getColumnIndexOrThrow(_stmt, "editedName")
      val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
      val _columnIndexOfIdentificationSource: Int = getColumnIndexOrThrow(_stmt,
          "identificationSource")
      val _columnIndexOfCoverPhotoIdentifier: Int = getColumnIndexOrThrow(_stmt,
          "coverPhotoIdentifier")
      val _columnIndexOfSpeciesCategory: Int = getColumnIndexOrThrow(_stmt, "speciesCategory")
      val _columnIndexOfIsManuallyEdited: Int = getColumnIndexOrThrow(_stmt, "isManuallyEdited")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfPhotoDate: Int = getColumnIndexOrThrow(_stmt, "photoDate")
      val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
      val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
      val _columnIndexOfRecordState: Int = getColumnIndexOrThrow(_stmt, "recordState")
      val _columnIndexOfDiaryDayId: Int = getColumnIndexOrThrow(_stmt, "diaryDayId")
      val _columnIndexOfLocationNameOverride: Int = getColumnIndexOrThrow(_stmt,
          "locationNameOverride")
      // Two key maps: bird id to the group list to be filled, and diaryDayId to a day slot that
      // starts as null and is overwritten only when the day row is found.
      val _collectionPhotoGroups: LongSparseArray<MutableList<PhotoGroupWithPhotos>> =
          LongSparseArray<MutableList<PhotoGroupWithPhotos>>()
      val _collectionDiaryDay: LongSparseArray<DiaryDay?> = LongSparseArray<DiaryDay?>()
      // First pass: registers each bird id and each non-null diaryDayId without building any Bird
      // yet.
      while (_stmt.step()) {
        val _tmpKey: Long
        _tmpKey = _stmt.getLong(_columnIndexOfId)
        if (!_collectionPhotoGroups.containsKey(_tmpKey)) {
          _collectionPhotoGroups.put(_tmpKey, ArrayList<PhotoGroupWithPhotos>())
        }
        // Only non-null diaryDayIds are registered; putting an existing key again just writes null
        // over null, so several birds on one day share one slot and one lookup.
        val _tmpKey_1: Long?
        if (_stmt.isNull(_columnIndexOfDiaryDayId)) {
          _tmpKey_1 = null
        } else {
          _tmpKey_1 = _stmt.getLong(_columnIndexOfDiaryDayId)
        }
        if (_tmpKey_1 != null) {
          _collectionDiaryDay.put(_tmpKey_1, null)
        }
      }
      // Rewinds the birds statement so the second pass can build results from the same rows once
      // the relation maps are full.
      _stmt.reset()
      // Groups, with their photos, and diary days are loaded into separate maps before any
      // BirdWithPhotos is built; the two fetches do not depend on each other's order.
      __fetchRelationshipPhotoGroups(_connection, _collectionPhotoGroups)
      __fetchRelationshipDiaryDays(_connection, _collectionDiaryDay)
      val _result: MutableList<BirdWithPhotos> = ArrayList<BirdWithPhotos>()
      while (_stmt.step()) {
        val _item: BirdWithPhotos
        val _tmpBird: Bird
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpSpeciesId: Int?
        if (_stmt.isNull(_columnIndexOfSpeciesId)) {
          _tmpSpeciesId = null
        } else {
          // Narrowing back to Int mirrors the widening done when speciesId was bound.
          _tmpSpeciesId = _stmt.getLong(_columnIndexOfSpeciesId).toInt()
        }
        val _tmpSpeciesName: String
        _tmpSpeciesName = _stmt.getText(_columnIndexOfSpeciesName)
        val _tmpChineseName: String?
        if (_stmt.isNull(_columnIndexOfChineseName)) {
          _tmpChineseName = null
        } else {
          _tmpChineseName = _stmt.getText(_columnIndexOfChineseName)
        }
        val _tmpLatinName: String?
        if (_stmt.isNull(_columnIndexOfLatinName)) {
          _tmpLatinName = null
        } else {
          _tmpLatinName = _stmt.getText(_columnIndexOfLatinName)
        }
        val _tmpEditedName: String?
        if (_stmt.isNull(_columnIndexOfEditedName)) {
          _tmpEditedName = null
        } else {
          _tmpEditedName = _stmt.getText(_columnIndexOfEditedName)
        }
        val _tmpConfidence: Double?
        if (_stmt.isNull(_columnIndexOfConfidence)) {
          _tmpConfidence = null
        } else {
          _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence)
        }
        val _tmpIdentificationSource: String?
        if (_stmt.isNull(_columnIndexOfIdentificationSource)) {
          _tmpIdentificationSource = null
        } else {
          _tmpIdentificationSource = _stmt.getText(_columnIndexOfIdentificationSource)
        }
        val _tmpCoverPhotoIdentifier: String?
        if (_stmt.isNull(_columnIndexOfCoverPhotoIdentifier)) {
          _tmpCoverPhotoIdentifier = null
        } else {
          _tmpCoverPhotoIdentifier = _stmt.getText(_columnIndexOfCoverPhotoIdentifier)
        }
        val _tmpSpeciesCategory: SpeciesCategory
        val _tmp: String
        _tmp = _stmt.getText(_columnIndexOfSpeciesCategory)
        // The stored text is turned back into SpeciesCategory by the same Converters instance used
        // on writes; this column is read without a null check because it is stored from a non-null
        // field.
        _tmpSpeciesCategory = __converters.toSpeciesCategory(_tmp)
        val _tmpIsManuallyEdited: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfIsManuallyEdited).toInt()
        // Any non-zero stored value reads as true, so only 0 means false.
        _tmpIsManuallyEdited = _tmp_1 != 0
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpPhotoDate: Long
        _tmpPhotoDate = _stmt.getLong(_columnIndexOfPhotoDate)
        val _tmpLatitude: Double?
        if (_stmt.isNull(_columnIndexOfLatitude)) {
          _tmpLatitude = null
        } else {
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
        }
        val _tmpLongitude: Double?
        if (_stmt.isNull(_columnIndexOfLongitude)) {
          _tmpLongitude = null
        } else {
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
        }
        val _tmpRecordState: RecordState
        val _tmp_2: String
        _tmp_2 = _stmt.getText(_columnIndexOfRecordState)
        _tmpRecordState = __converters.toRecordState(_tmp_2)
        val _tmpDiaryDayId: Long?
        if (_stmt.isNull(_columnIndexOfDiaryDayId)) {
          _tmpDiaryDayId = null
        } else {
          _tmpDiaryDayId = _stmt.getLong(_columnIndexOfDiaryDayId)
        }
        val _tmpLocationNameOverride: String?
        if (_stmt.isNull(_columnIndexOfLocationNameOverride)) {
          _tmpLocationNameOverride = null
        } else {
          _tmpLocationNameOverride = _stmt.getText(_columnIndexOfLocationNameOverride)
        }
        _tmpBird =
            Bird(_tmpId, _tmpSpeciesId, _tmpSpeciesName, _tmpChineseName, _tmpLatinName,
            _tmpEditedName, _tmpConfidence, _tmpIdentificationSource, _tmpCoverPhotoIdentifier,
            _tmpSpeciesCategory, _tmpIsManuallyEdited, _tmpCreatedAt, _tmpPhotoDate, _tmpLatitude,
            _tmpLongitude, _tmpRecordState, _tmpDiaryDayId, _tmpLocationNameOverride)
        val _tmpPhotoGroupsCollection: List<PhotoGroupWithPhotos>?
        val _tmpKey_2: Long
        _tmpKey_2 = _stmt.getLong(_columnIndexOfId)
        _tmpPhotoGroupsCollection = _collectionPhotoGroups.get(_tmpKey_2)
        if (_tmpPhotoGroupsCollection == null) {
          error("Required value was null.")
        }
        val _tmpKey_3: Long?
        if (_stmt.isNull(_columnIndexOfDiaryDayId)) {
          _tmpKey_3 = null
        } else {
          _tmpKey_3 = _stmt.getLong(_columnIndexOfDiaryDayId)
        }
        // A bird keeps a null day both when diaryDayId is null and when it names a day with no
        // row, because the slot was seeded with null and only a found row replaces it.
        val _tmpDiaryDayCollection: DiaryDay?
        if (_tmpKey_3 != null) {
          _tmpDiaryDayCollection = _collectionDiaryDay.get(_tmpKey_3)
        } else {
          _tmpDiaryDayCollection = null
        }
        // The group list handed over is the one filled by __fetchRelationshipPhotoGroups, already
        // holding each group's photos.
        _item = BirdWithPhotos(_tmpBird, _tmpPhotoGroupsCollection, _tmpDiaryDayCollection)
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * Returns a Flow that, while collected, runs the same query and relation loading as fetchAll and
   * runs it again whenever birds, photo_groups, bird_photos or diary_days is written, so editing a
   * single photo or day also reloads the whole list.
   */
  public override fun observeAll(): Flow<List<BirdWithPhotos>> {
    val _sql: String = "SELECT * FROM birds ORDER BY photoDate DESC"
    // true asks createFlow to run each re-query in a read transaction, which keeps the birds query
    // and its relation lookups consistent in the same way as fetchAll.
    return createFlow(__db, true,
        arrayOf<String>("bird_photos", "photo_groups", "diary_days", "birds")) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSpeciesId: Int = getColumnIndexOrThrow(_stmt, "speciesId")
        val _columnIndexOfSpeciesName: Int = getColumnIndexOrThrow(_stmt, "speciesName")
        val _columnIndexOfChineseName: Int = getColumnIndexOrThrow(_stmt, "chineseName")
        val _columnIndexOfLatinName: Int = getColumnIndexOrThrow(_stmt, "latinName")
        val _columnIndexOfEditedName: Int = getColumnIndexOrThrow(_stmt, "editedName")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfIdentificationSource: Int = getColumnIndexOrThrow(_stmt,
            "identificationSource")
        val _columnIndexOfCoverPhotoIdentifier: Int = getColumnIndexOrThrow(_stmt,
            "coverPhotoIdentifier")
        val _columnIndexOfSpeciesCategory: Int = getColumnIndexOrThrow(_stmt, "speciesCategory")
        val _columnIndexOfIsManuallyEdited: Int = getColumnIndexOrThrow(_stmt, "isManuallyEdited")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfPhotoDate: Int = getColumnIndexOrThrow(_stmt, "photoDate")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfRecordState: Int = getColumnIndexOrThrow(_stmt, "recordState")
        val _columnIndexOfDiaryDayId: Int = getColumnIndexOrThrow(_stmt, "diaryDayId")
        val _columnIndexOfLocationNameOverride: Int = getColumnIndexOrThrow(_stmt,
            "locationNameOverride")
        val _collectionPhotoGroups: LongSparseArray<MutableList<PhotoGroupWithPhotos>> =
            LongSparseArray<MutableList<PhotoGroupWithPhotos>>()
        val _collectionDiaryDay: LongSparseArray<DiaryDay?> = LongSparseArray<DiaryDay?>()
        while (_stmt.step()) {
          val _tmpKey: Long
          _tmpKey = _stmt.getLong(_columnIndexOfId)
          if (!_collectionPhotoGroups.containsKey(_tmpKey)) {
            _collectionPhotoGroups.put(_tmpKey, ArrayList<PhotoGroupWithPhotos>())
          }
          val _tmpKey_1: Long?
          if (_stmt.isNull(_columnIndexOfDiaryDayId)) {
            _tmpKey_1 = null
          } else {
            _tmpKey_1 = _stmt.getLong(_columnIndexOfDiaryDayId)
          }
          if (_tmpKey_1 != null) {
            _collectionDiaryDay.put(_tmpKey_1, null)
          }
        }
        // Rewinds the statement inside the flow block; the whole two-pass read repeats on every
        // re-query.
        _stmt.reset()
        __fetchRelationshipPhotoGroups(_connection, _collectionPhotoGroups)
        __fetchRelationshipDiaryDays(_connection, _collectionDiaryDay)
        val _result: MutableList<BirdWithPhotos> = ArrayList<BirdWithPhotos>()
        while (_stmt.step()) {
          val _item: BirdWithPhotos
          val _tmpBird: Bird
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSpeciesId: Int?
          if (_stmt.isNull(_columnIndexOfSpeciesId)) {
            _tmpSpeciesId = null
          } else {
            _tmpSpeciesId = _stmt.getLong(_columnIndexOfSpeciesId).toInt()
          }
          val _tmpSpeciesName: String
          _tmpSpeciesName = _stmt.getText(_columnIndexOfSpeciesName)
          val _tmpChineseName: String?
          if (_stmt.isNull(_columnIndexOfChineseName)) {
            _tmpChineseName = null
          } else {
            _tmpChineseName = _stmt.getText(_columnIndexOfChineseName)
          }
          val _tmpLatinName: String?
          if (_stmt.isNull(_columnIndexOfLatinName)) {
            _tmpLatinName = null
          } else {
            _tmpLatinName = _stmt.getText(_columnIndexOfLatinName)
          }
          val _tmpEditedName: String?
          if (_stmt.isNull(_columnIndexOfEditedName)) {
            _tmpEditedName = null
          } else {
            _tmpEditedName = _stmt.getText(_columnIndexOfEditedName)
          }
          val _tmpConfidence: Double?
          if (_stmt.isNull(_columnIndexOfConfidence)) {
            _tmpConfidence = null
          } else {
            _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence)
          }
          val _tmpIdentificationSource: String?
          if (_stmt.isNull(_columnIndexOfIdentificationSource)) {
            _tmpIdentificationSource = null
          } else {
            _tmpIdentificationSource = _stmt.getText(_columnIndexOfIdentificationSource)
          }
          val _tmpCoverPhotoIdentifier: String?
          if (_stmt.isNull(_columnIndexOfCoverPhotoIdentifier)) {
            _tmpCoverPhotoIdentifier = null
          } else {
            _tmpCoverPhotoIdentifier = _stmt.getText(_columnIndexOfCoverPhotoIdentifier)
          }
          val _tmpSpeciesCategory: SpeciesCategory
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfSpeciesCategory)
          _tmpSpeciesCategory = __converters.toSpeciesCategory(_tmp)
          val _tmpIsManuallyEdited: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsManuallyEdited).toInt()
          _tmpIsManuallyEdited = _tmp_1 != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpPhotoDate: Long
          _tmpPhotoDate = _stmt.getLong(_columnIndexOfPhotoDate)
          val _tmpLatitude: Double?
          if (_stmt.isNull(_columnIndexOfLatitude)) {
            _tmpLatitude = null
          } else {
            _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          }
          val _tmpLongitude: Double?
          if (_stmt.isNull(_columnIndexOfLongitude)) {
            _tmpLongitude = null
          } else {
            _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          }
          val _tmpRecordState: RecordState
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfRecordState)
          _tmpRecordState = __converters.toRecordState(_tmp_2)
          val _tmpDiaryDayId: Long?
          if (_stmt.isNull(_columnIndexOfDiaryDayId)) {
            _tmpDiaryDayId = null
          } else {
            _tmpDiaryDayId = _stmt.getLong(_columnIndexOfDiaryDayId)
          }
          val _tmpLocationNameOverride: String?
          if (_stmt.isNull(_columnIndexOfLocationNameOverride)) {
            _tmpLocationNameOverride = null
          } else {
            _tmpLocationNameOverride = _stmt.getText(_columnIndexOfLocationNameOverride)
          }
          _tmpBird =
              Bird(_tmpId, _tmpSpeciesId, _tmpSpeciesName, _tmpChineseName, _tmpLatinName,
              _tmpEditedName, _tmpConfidence, _tmpIdentificationSource, _tmpCoverPhotoIdentifier,
              _tmpSpeciesCategory, _tmpIsManuallyEdited, _tmpCreatedAt, _tmpPhotoDate, _tmpLatitude,
              _tmpLongitude, _tmpRecordState, _tmpDiaryDayId, _tmpLocationNameOverride)
          val _tmpPhotoGroupsCollection: List<PhotoGroupWithPhotos>?
          val _tmpKey_2: Long
          _tmpKey_2 = _stmt.getLong(_columnIndexOfId)
          _tmpPhotoGroupsCollection = _collectionPhotoGroups.get(_tmpKey_2)
          if (_tmpPhotoGroupsCollection == null) {
            error("Required value was null.")
          }
          val _tmpKey_3: Long?
          if (_stmt.isNull(_columnIndexOfDiaryDayId)) {
            _tmpKey_3 = null
          } else {
            _tmpKey_3 = _stmt.getLong(_columnIndexOfDiaryDayId)
          }
          val _tmpDiaryDayCollection: DiaryDay?
          if (_tmpKey_3 != null) {
            _tmpDiaryDayCollection = _collectionDiaryDay.get(_tmpKey_3)
          } else {
            _tmpDiaryDayCollection = null
          }
          _item = BirdWithPhotos(_tmpBird, _tmpPhotoGroupsCollection, _tmpDiaryDayCollection)
          _result.add(_item)
        }
        _result
      }
    }
  }

  /**
   * Half-open range on photoDate: dayStart is included and dayEnd excluded, so consecutive ranges
   * never share a bird. For example, with dayStart 1000 and dayEnd 2000, a photoDate of 1999 is
   * returned and one of 2000 is not. Results come newest first with the same relation loading as
   * fetchAll.
   */
  public override suspend fun fetchByDate(dayStart: Long, dayEnd: Long): List<BirdWithPhotos> =
      performSuspending(__db, true, true) { _connection ->
    val _sql: String =
        "SELECT * FROM birds WHERE photoDate >= ? AND photoDate < ? ORDER BY photoDate DESC"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // Position 1 is the inclusive lower bound and position 2 the exclusive upper bound; passing
      // them swapped, or equal, matches no bird.
      _stmt.bindLong(_argIndex, dayStart)
      _argIndex = 2
      _stmt.bindLong(_argIndex, dayEnd)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfSpeciesId: Int = getColumnIndexOrThrow(_stmt, "speciesId")
      val _columnIndexOfSpeciesName: Int = getColumnIndexOrThrow(_stmt, "speciesName")
      val _columnIndexOfChineseName: Int = getColumnIndexOrThrow(_stmt, "chineseName")
      val _columnIndexOfLatinName: Int = getColumnIndexOrThrow(_stmt, "latinName")
      val _columnIndexOfEditedName: Int = getColumnIndexOrThrow(_stmt, "editedName")
      val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
      val _columnIndexOfIdentificationSource: Int = getColumnIndexOrThrow(_stmt,
          "identificationSource")
      val _columnIndexOfCoverPhotoIdentifier: Int = getColumnIndexOrThrow(_stmt,
          "coverPhotoIdentifier")
      val _columnIndexOfSpeciesCategory: Int = getColumnIndexOrThrow(_stmt, "speciesCategory")
      val _columnIndexOfIsManuallyEdited: Int = getColumnIndexOrThrow(_stmt, "isManuallyEdited")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfPhotoDate: Int = getColumnIndexOrThrow(_stmt, "photoDate")
      val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
      val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
      val _columnIndexOfRecordState: Int = getColumnIndexOrThrow(_stmt, "recordState")
      val _columnIndexOfDiaryDayId: Int = getColumnIndexOrThrow(_stmt, "diaryDayId")
      val _columnIndexOfLocationNameOverride: Int = getColumnIndexOrThrow(_stmt,
          "locationNameOverride")
      val _collectionPhotoGroups: LongSparseArray<MutableList<PhotoGroupWithPhotos>> =
          LongSparseArray<MutableList<PhotoGroupWithPhotos>>()
      val _collectionDiaryDay: LongSparseArray<DiaryDay?> = LongSparseArray<DiaryDay?>()
      while (_stmt.step()) {
        val _tmpKey: Long
        _tmpKey = _stmt.getLong(_columnIndexOfId)
        if (!_collectionPhotoGroups.containsKey(_tmpKey)) {
          _collectionPhotoGroups.put(_tmpKey, ArrayList<PhotoGroupWithPhotos>())
        }
        val _tmpKey_1: Long?
        if (_stmt.isNull(_columnIndexOfDiaryDayId)) {
          _tmpKey_1 = null
        } else {
          _tmpKey_1 = _stmt.getLong(_columnIndexOfDiaryDayId)
        }
        if (_tmpKey_1 != null) {
          _collectionDiaryDay.put(_tmpKey_1, null)
        }
      }
      _stmt.reset()
      __fetchRelationshipPhotoGroups(_connection, _collectionPhotoGroups)
      __fetchRelationshipDiaryDays(_connection, _collectionDiaryDay)
      val _result: MutableList<BirdWithPhotos> = ArrayList<BirdWithPhotos>()
      while (_stmt.step()) {
        val _item: BirdWithPhotos
        val _tmpBird: Bird
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpSpeciesId: Int?
        if (_stmt.isNull(_columnIndexOfSpeciesId)) {
          _tmpSpeciesId = null
        } else {
          _tmpSpeciesId = _stmt.getLong(_columnIndexOfSpeciesId).toInt()
        }
        val _tmpSpeciesName: String
        _tmpSpeciesName = _stmt.getText(_columnIndexOfSpeciesName)
        val _tmpChineseName: String?
        if (_stmt.isNull(_columnIndexOfChineseName)) {
          _tmpChineseName = null
        } else {
          _tmpChineseName = _stmt.getText(_columnIndexOfChineseName)
        }
        val _tmpLatinName: String?
        if (_stmt.isNull(_columnIndexOfLatinName)) {
          _tmpLatinName = null
        } else {
          _tmpLatinName = _stmt.getText(_columnIndexOfLatinName)
        }
        val _tmpEditedName: String?
        if (_stmt.isNull(_columnIndexOfEditedName)) {
          _tmpEditedName = null
        } else {
          _tmpEditedName = _stmt.getText(_columnIndexOfEditedName)
        }
        val _tmpConfidence: Double?
        if (_stmt.isNull(_columnIndexOfConfidence)) {
          _tmpConfidence = null
        } else {
          _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence)
        }
        val _tmpIdentificationSource: String?
        if (_stmt.isNull(_columnIndexOfIdentificationSource)) {
          _tmpIdentificationSource = null
        } else {
          _tmpIdentificationSource = _stmt.getText(_columnIndexOfIdentificationSource)
        }
        val _tmpCoverPhotoIdentifier: String?
        if (_stmt.isNull(_columnIndexOfCoverPhotoIdentifier)) {
          _tmpCoverPhotoIdentifier = null
        } else {
          _tmpCoverPhotoIdentifier = _stmt.getText(_columnIndexOfCoverPhotoIdentifier)
        }
        val _tmpSpeciesCategory: SpeciesCategory
        val _tmp: String
        _tmp = _stmt.getText(_columnIndexOfSpeciesCategory)
        _tmpSpeciesCategory = __converters.toSpeciesCategory(_tmp)
        val _tmpIsManuallyEdited: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfIsManuallyEdited).toInt()
        _tmpIsManuallyEdited = _tmp_1 != 0
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpPhotoDate: Long
        _tmpPhotoDate = _stmt.getLong(_columnIndexOfPhotoDate)
        val _tmpLatitude: Double?
        if (_stmt.isNull(_columnIndexOfLatitude)) {
          _tmpLatitude = null
        } else {
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
        }
        val _tmpLongitude: Double?
        if (_stmt.isNull(_columnIndexOfLongitude)) {
          _tmpLongitude = null
        } else {
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
        }
        val _tmpRecordState: RecordState
        val _tmp_2: String
        _tmp_2 = _stmt.getText(_columnIndexOfRecordState)
        _tmpRecordState = __converters.toRecordState(_tmp_2)
        val _tmpDiaryDayId: Long?
        if (_stmt.isNull(_columnIndexOfDiaryDayId)) {
          _tmpDiaryDayId = null
        } else {
          _tmpDiaryDayId = _stmt.getLong(_columnIndexOfDiaryDayId)
        }
        val _tmpLocationNameOverride: String?
        if (_stmt.isNull(_columnIndexOfLocationNameOverride)) {
          _tmpLocationNameOverride = null
        } else {
          _tmpLocationNameOverride = _stmt.getText(_columnIndexOfLocationNameOverride)
        }
        _tmpBird =
            Bird(_tmpId, _tmpSpeciesId, _tmpSpeciesName, _tmpChineseName, _tmpLatinName,
            _tmpEditedName, _tmpConfidence, _tmpIdentificationSource, _tmpCoverPhotoIdentifier,
            _tmpSpeciesCategory, _tmpIsManuallyEdited, _tmpCreatedAt, _tmpPhotoDate, _tmpLatitude,
            _tmpLongitude, _tmpRecordState, _tmpDiaryDayId, _tmpLocationNameOverride)
        val _tmpPhotoGroupsCollection: List<PhotoGroupWithPhotos>?
        val _tmpKey_2: Long
        _tmpKey_2 = _stmt.getLong(_columnIndexOfId)
        _tmpPhotoGroupsCollection = _collectionPhotoGroups.get(_tmpKey_2)
        if (_tmpPhotoGroupsCollection == null) {
          error("Required value was null.")
        }
        val _tmpKey_3: Long?
        if (_stmt.isNull(_columnIndexOfDiaryDayId)) {
          _tmpKey_3 = null
        } else {
          _tmpKey_3 = _stmt.getLong(_columnIndexOfDiaryDayId)
        }
        val _tmpDiaryDayCollection: DiaryDay?
        if (_tmpKey_3 != null) {
          _tmpDiaryDayCollection = _collectionDiaryDay.get(_tmpKey_3)
        } else {
          _tmpDiaryDayCollection = null
        }
        _item = BirdWithPhotos(_tmpBird, _tmpPhotoGroupsCollection, _tmpDiaryDayCollection)
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * Returns only birds whose latitude and longitude are both set; a bird with just one coordinate
   * is left out. The b alias does not change the column names, so the by-name lookups below still
   * find id, latitude and the rest.
   */
  public override suspend fun fetchWithLocation(): List<BirdWithPhotos> =
      performSuspending(__db, true, true) { _connection ->
    val _sql: String =
        "SELECT b.* FROM birds b WHERE b.latitude IS NOT NULL AND b.longitude IS NOT NULL ORDER BY b.photoDate DESC"
    _connection.prepare(_sql).use { _stmt ->
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfSpeciesId: Int = getColumnIndexOrThrow(_stmt, "speciesId")
      val _columnIndexOfSpeciesName: Int = getColumnIndexOrThrow(_stmt, "speciesName")
      val _columnIndexOfChineseName: Int = getColumnIndexOrThrow(_stmt, "chineseName")
      val _columnIndexOfLatinName: Int = getColumnIndexOrThrow(_stmt, "latinName")
      val _columnIndexOfEditedName: Int = getColumnIndexOrThrow(_stmt, "editedName")
      val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
      val _columnIndexOfIdentificationSource: Int = getColumnIndexOrThrow(_stmt,
          "identificationSource")
      val _columnIndexOfCoverPhotoIdentifier: Int = getColumnIndexOrThrow(_stmt,
          "coverPhotoIdentifier")
      val _columnIndexOfSpeciesCategory: Int = getColumnIndexOrThrow(_stmt, "speciesCategory")
      val _columnIndexOfIsManuallyEdited: Int = getColumnIndexOrThrow(_stmt, "isManuallyEdited")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfPhotoDate: Int = getColumnIndexOrThrow(_stmt, "photoDate")
      val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
      val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
      val _columnIndexOfRecordState: Int = getColumnIndexOrThrow(_stmt, "recordState")
      val _columnIndexOfDiaryDayId: Int = getColumnIndexOrThrow(_stmt, "diaryDayId")
      val _columnIndexOfLocationNameOverride: Int = getColumnIndexOrThrow(_stmt,
          "locationNameOverride")
      val _collectionPhotoGroups: LongSparseArray<MutableList<PhotoGroupWithPhotos>> =
          LongSparseArray<MutableList<PhotoGroupWithPhotos>>()
      val _collectionDiaryDay: LongSparseArray<DiaryDay?> = LongSparseArray<DiaryDay?>()
      // Same first pass as fetchAll, but only over birds that passed the location filter, so
      // relations are loaded for those birds alone.
      while (_stmt.step()) {
        val _tmpKey: Long
        _tmpKey = _stmt.getLong(_columnIndexOfId)
        if (!_collectionPhotoGroups.containsKey(_tmpKey)) {
          _collectionPhotoGroups.put(_tmpKey, ArrayList<PhotoGroupWithPhotos>())
        }
        val _tmpKey_1: Long?
        if (_stmt.isNull(_columnIndexOfDiaryDayId)) {
          _tmpKey_1 = null
        } else {
          _tmpKey_1 = _stmt.getLong(_columnIndexOfDiaryDayId)
        }
        if (_tmpKey_1 != null) {
          _collectionDiaryDay.put(_tmpKey_1, null)
        }
      }
      _stmt.reset()
      __fetchRelationshipPhotoGroups(_connection, _collectionPhotoGroups)
      __fetchRelationshipDiaryDays(_connection, _collectionDiaryDay)
      val _result: MutableList<BirdWithPhotos> = ArrayList<BirdWithPhotos>()
      while (_stmt.step()) {
        val _item: BirdWithPhotos
        val _tmpBird: Bird
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpSpeciesId: Int?
        if (_stmt.isNull(_columnIndexOfSpeciesId)) {
          _tmpSpeciesId = null
        } else {
          _tmpSpeciesId = _stmt.getLong(_columnIndexOfSpeciesId).toInt()
        }
        val _tmpSpeciesName: String
        _tmpSpeciesName = _stmt.getText(_columnIndexOfSpeciesName)
        val _tmpChineseName: String?
        if (_stmt.isNull(_columnIndexOfChineseName)) {
          _tmpChineseName = null
        } else {
          _tmpChineseName = _stmt.getText(_columnIndexOfChineseName)
        }
        val _tmpLatinName: String?
        if (_stmt.isNull(_columnIndexOfLatinName)) {
          _tmpLatinName = null
        } else {
          _tmpLatinName = _stmt.getText(_columnIndexOfLatinName)
        }
        val _tmpEditedName: String?
        if (_stmt.isNull(_columnIndexOfEditedName)) {
          _tmpEditedName = null
        } else {
          _tmpEditedName = _stmt.getText(_columnIndexOfEditedName)
        }
        val _tmpConfidence: Double?
        if (_stmt.isNull(_columnIndexOfConfidence)) {
          _tmpConfidence = null
        } else {
          _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence)
        }
        val _tmpIdentificationSource: String?
        if (_stmt.isNull(_columnIndexOfIdentificationSource)) {
          _tmpIdentificationSource = null
        } else {
          _tmpIdentificationSource = _stmt.getText(_columnIndexOfIdentificationSource)
        }
        val _tmpCoverPhotoIdentifier: String?
        if (_stmt.isNull(_columnIndexOfCoverPhotoIdentifier)) {
          _tmpCoverPhotoIdentifier = null
        } else {
          _tmpCoverPhotoIdentifier = _stmt.getText(_columnIndexOfCoverPhotoIdentifier)
        }
        val _tmpSpeciesCategory: SpeciesCategory
        val _tmp: String
        _tmp = _stmt.getText(_columnIndexOfSpeciesCategory)
        _tmpSpeciesCategory = __converters.toSpeciesCategory(_tmp)
        val _tmpIsManuallyEdited: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfIsManuallyEdited).toInt()
        _tmpIsManuallyEdited = _tmp_1 != 0
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpPhotoDate: Long
        _tmpPhotoDate = _stmt.getLong(_columnIndexOfPhotoDate)
        val _tmpLatitude: Double?
        if (_stmt.isNull(_columnIndexOfLatitude)) {
          _tmpLatitude = null
        } else {
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
        }
        val _tmpLongitude: Double?
        if (_stmt.isNull(_columnIndexOfLongitude)) {
          _tmpLongitude = null
        } else {
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
        }
        val _tmpRecordState: RecordState
        val _tmp_2: String
        _tmp_2 = _stmt.getText(_columnIndexOfRecordState)
        _tmpRecordState = __converters.toRecordState(_tmp_2)
        val _tmpDiaryDayId: Long?
        if (_stmt.isNull(_columnIndexOfDiaryDayId)) {
          _tmpDiaryDayId = null
        } else {
          _tmpDiaryDayId = _stmt.getLong(_columnIndexOfDiaryDayId)
        }
        val _tmpLocationNameOverride: String?
        if (_stmt.isNull(_columnIndexOfLocationNameOverride)) {
          _tmpLocationNameOverride = null
        } else {
          _tmpLocationNameOverride = _stmt.getText(_columnIndexOfLocationNameOverride)
        }
        _tmpBird =
            Bird(_tmpId, _tmpSpeciesId, _tmpSpeciesName, _tmpChineseName, _tmpLatinName,
            _tmpEditedName, _tmpConfidence, _tmpIdentificationSource, _tmpCoverPhotoIdentifier,
            _tmpSpeciesCategory, _tmpIsManuallyEdited, _tmpCreatedAt, _tmpPhotoDate, _tmpLatitude,
            _tmpLongitude, _tmpRecordState, _tmpDiaryDayId, _tmpLocationNameOverride)
        val _tmpPhotoGroupsCollection: List<PhotoGroupWithPhotos>?
        val _tmpKey_2: Long
        _tmpKey_2 = _stmt.getLong(_columnIndexOfId)
        _tmpPhotoGroupsCollection = _collectionPhotoGroups.get(_tmpKey_2)
        if (_tmpPhotoGroupsCollection == null) {
          error("Required value was null.")
        }
        val _tmpKey_3: Long?
        if (_stmt.isNull(_columnIndexOfDiaryDayId)) {
          _tmpKey_3 = null
        } else {
          _tmpKey_3 = _stmt.getLong(_columnIndexOfDiaryDayId)
        }
        val _tmpDiaryDayCollection: DiaryDay?
        if (_tmpKey_3 != null) {
          _tmpDiaryDayCollection = _collectionDiaryDay.get(_tmpKey_3)
        } else {
          _tmpDiaryDayCollection = null
        }
        _item = BirdWithPhotos(_tmpBird, _tmpPhotoGroupsCollection, _tmpDiaryDayCollection)
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * Read-only without a transaction; returns the hash of every photo that has one. There is no
   * DISTINCT, so a hash stored on two photos appears twice, and no ORDER BY, so the order is
   * unspecified.
   */
  public override suspend fun fetchAllContentHashes(): List<String> =
      performSuspending(__db, true, false) { _connection ->
    val _sql: String =
        "SELECT contentHash FROM bird_photos WHERE contentHash IS NOT NULL"
    _connection.prepare(_sql).use { _stmt ->
      val _result: MutableList<String> = ArrayList<String>()
      while (_stmt.step()) {
        val _item: String
        // Column 0 is the only selected column, and the WHERE clause keeps nulls out, so getText
        // is called without a null check.
        _item = _stmt.getText(0)
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * Returns the bird that owns a photo carrying the given hash, with all its groups, photos and
   * day, or null when no photo has that hash.
   */
  public override suspend fun fetchBirdByContentHash(hash: String): BirdWithPhotos? =
      performSuspending(__db, true, true) { _connection ->
    val _sql: String =
        "SELECT b.* FROM birds b INNER JOIN photo_groups pg ON pg.birdId = b.id INNER JOIN bird_photos bp ON bp.photoGroupId = pg.id WHERE bp.contentHash = ? LIMIT 1"
    // Joins birds to their groups through birdId and to the groups' photos through photoGroupId.
    // There is no ORDER BY, so when photos of several birds carry the hash, which bird LIMIT 1
    // keeps is up to SQLite.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, hash)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfSpeciesId: Int = getColumnIndexOrThrow(_stmt, "speciesId")
      val _columnIndexOfSpeciesName: Int = getColumnIndexOrThrow(_stmt, "speciesName")
      val _columnIndexOfChineseName: Int = getColumnIndexOrThrow(_stmt, "chineseName")
      val _columnIndexOfLatinName: Int = getColumnIndexOrThrow(_stmt, "latinName")
      val _columnIndexOfEditedName: Int = getColumnIndexOrThrow(_stmt, "editedName")
      val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
      val _columnIndexOfIdentificationSource: Int = getColumnIndexOrThrow(_stmt,
          "identificationSource")
      val _columnIndexOfCoverPhotoIdentifier: Int = getColumnIndexOrThrow(_stmt,
          "coverPhotoIdentifier")
      val _columnIndexOfSpeciesCategory: Int = getColumnIndexOrThrow(_stmt, "speciesCategory")
      val _columnIndexOfIsManuallyEdited: Int = getColumnIndexOrThrow(_stmt, "isManuallyEdited")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfPhotoDate: Int = getColumnIndexOrThrow(_stmt, "photoDate")
      val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
      val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
      val _columnIndexOfRecordState: Int = getColumnIndexOrThrow(_stmt, "recordState")
      val _columnIndexOfDiaryDayId: Int = getColumnIndexOrThrow(_stmt, "diaryDayId")
      val _columnIndexOfLocationNameOverride: Int = getColumnIndexOrThrow(_stmt,
          "locationNameOverride")
      val _collectionPhotoGroups: LongSparseArray<MutableList<PhotoGroupWithPhotos>> =
          LongSparseArray<MutableList<PhotoGroupWithPhotos>>()
      val _collectionDiaryDay: LongSparseArray<DiaryDay?> = LongSparseArray<DiaryDay?>()
      while (_stmt.step()) {
        val _tmpKey: Long
        _tmpKey = _stmt.getLong(_columnIndexOfId)
        if (!_collectionPhotoGroups.containsKey(_tmpKey)) {
          _collectionPhotoGroups.put(_tmpKey, ArrayList<PhotoGroupWithPhotos>())
        }
        val _tmpKey_1: Long?
        if (_stmt.isNull(_columnIndexOfDiaryDayId)) {
          _tmpKey_1 = null
        } else {
          _tmpKey_1 = _stmt.getLong(_columnIndexOfDiaryDayId)
        }
        if (_tmpKey_1 != null) {
          _collectionDiaryDay.put(_tmpKey_1, null)
        }
      }
      _stmt.reset()
      __fetchRelationshipPhotoGroups(_connection, _collectionPhotoGroups)
      __fetchRelationshipDiaryDays(_connection, _collectionDiaryDay)
      // Only the first row is used; the LIMIT in the SQL means there is never a second.
      val _result: BirdWithPhotos?
      if (_stmt.step()) {
        val _tmpBird: Bird
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpSpeciesId: Int?
        if (_stmt.isNull(_columnIndexOfSpeciesId)) {
          _tmpSpeciesId = null
        } else {
          _tmpSpeciesId = _stmt.getLong(_columnIndexOfSpeciesId).toInt()
        }
        val _tmpSpeciesName: String
        _tmpSpeciesName = _stmt.getText(_columnIndexOfSpeciesName)
        val _tmpChineseName: String?
        if (_stmt.isNull(_columnIndexOfChineseName)) {
          _tmpChineseName = null
        } else {
          _tmpChineseName = _stmt.getText(_columnIndexOfChineseName)
        }
        val _tmpLatinName: String?
        if (_stmt.isNull(_columnIndexOfLatinName)) {
          _tmpLatinName = null
        } else {
          _tmpLatinName = _stmt.getText(_columnIndexOfLatinName)
        }
        val _tmpEditedName: String?
        if (_stmt.isNull(_columnIndexOfEditedName)) {
          _tmpEditedName = null
        } else {
          _tmpEditedName = _stmt.getText(_columnIndexOfEditedName)
        }
        val _tmpConfidence: Double?
        if (_stmt.isNull(_columnIndexOfConfidence)) {
          _tmpConfidence = null
        } else {
          _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence)
        }
        val _tmpIdentificationSource: String?
        if (_stmt.isNull(_columnIndexOfIdentificationSource)) {
          _tmpIdentificationSource = null
        } else {
          _tmpIdentificationSource = _stmt.getText(_columnIndexOfIdentificationSource)
        }
        val _tmpCoverPhotoIdentifier: String?
        if (_stmt.isNull(_columnIndexOfCoverPhotoIdentifier)) {
          _tmpCoverPhotoIdentifier = null
        } else {
          _tmpCoverPhotoIdentifier = _stmt.getText(_columnIndexOfCoverPhotoIdentifier)
        }
        val _tmpSpeciesCategory: SpeciesCategory
        val _tmp: String
        _tmp = _stmt.getText(_columnIndexOfSpeciesCategory)
        _tmpSpeciesCategory = __converters.toSpeciesCategory(_tmp)
        val _tmpIsManuallyEdited: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfIsManuallyEdited).toInt()
        _tmpIsManuallyEdited = _tmp_1 != 0
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpPhotoDate: Long
        _tmpPhotoDate = _stmt.getLong(_columnIndexOfPhotoDate)
        val _tmpLatitude: Double?
        if (_stmt.isNull(_columnIndexOfLatitude)) {
          _tmpLatitude = null
        } else {
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
        }
        val _tmpLongitude: Double?
        if (_stmt.isNull(_columnIndexOfLongitude)) {
          _tmpLongitude = null
        } else {
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
        }
        val _tmpRecordState: RecordState
        val _tmp_2: String
        _tmp_2 = _stmt.getText(_columnIndexOfRecordState)
        _tmpRecordState = __converters.toRecordState(_tmp_2)
        val _tmpDiaryDayId: Long?
        if (_stmt.isNull(_columnIndexOfDiaryDayId)) {
          _tmpDiaryDayId = null
        } else {
          _tmpDiaryDayId = _stmt.getLong(_columnIndexOfDiaryDayId)
        }
        val _tmpLocationNameOverride: String?
        if (_stmt.isNull(_columnIndexOfLocationNameOverride)) {
          _tmpLocationNameOverride = null
        } else {
          _tmpLocationNameOverride = _stmt.getText(_columnIndexOfLocationNameOverride)
        }
        _tmpBird =
            Bird(_tmpId, _tmpSpeciesId, _tmpSpeciesName, _tmpChineseName, _tmpLatinName,
            _tmpEditedName, _tmpConfidence, _tmpIdentificationSource, _tmpCoverPhotoIdentifier,
            _tmpSpeciesCategory, _tmpIsManuallyEdited, _tmpCreatedAt, _tmpPhotoDate, _tmpLatitude,
            _tmpLongitude, _tmpRecordState, _tmpDiaryDayId, _tmpLocationNameOverride)
        val _tmpPhotoGroupsCollection: List<PhotoGroupWithPhotos>?
        val _tmpKey_2: Long
        _tmpKey_2 = _stmt.getLong(_columnIndexOfId)
        _tmpPhotoGroupsCollection = _collectionPhotoGroups.get(_tmpKey_2)
        if (_tmpPhotoGroupsCollection == null) {
          error("Required value was null.")
        }
        val _tmpKey_3: Long?
        if (_stmt.isNull(_columnIndexOfDiaryDayId)) {
          _tmpKey_3 = null
        } else {
          _tmpKey_3 = _stmt.getLong(_columnIndexOfDiaryDayId)
        }
        val _tmpDiaryDayCollection: DiaryDay?
        if (_tmpKey_3 != null) {
          _tmpDiaryDayCollection = _collectionDiaryDay.get(_tmpKey_3)
        } else {
          _tmpDiaryDayCollection = null
        }
        _result = BirdWithPhotos(_tmpBird, _tmpPhotoGroupsCollection, _tmpDiaryDayCollection)
      } else {
        _result = null
      }
      _result
    }
  }

  /**
   * No LIMIT in the SQL; only the first row is turned into a result after the relation pass, and
   * an id with no row yields null.
   */
  public override suspend fun fetchById(id: Long): BirdWithPhotos? =
      performSuspending(__db, true, true) { _connection ->
    val _sql: String = "SELECT * FROM birds WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfSpeciesId: Int = getColumnIndexOrThrow(_stmt, "speciesId")
      val _columnIndexOfSpeciesName: Int = getColumnIndexOrThrow(_stmt, "speciesName")
      val _columnIndexOfChineseName: Int = getColumnIndexOrThrow(_stmt, "chineseName")
      val _columnIndexOfLatinName: Int = getColumnIndexOrThrow(_stmt, "latinName")
      val _columnIndexOfEditedName: Int = getColumnIndexOrThrow(_stmt, "editedName")
      val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
      val _columnIndexOfIdentificationSource: Int = getColumnIndexOrThrow(_stmt,
          "identificationSource")
      val _columnIndexOfCoverPhotoIdentifier: Int = getColumnIndexOrThrow(_stmt,
          "coverPhotoIdentifier")
      val _columnIndexOfSpeciesCategory: Int = getColumnIndexOrThrow(_stmt, "speciesCategory")
      val _columnIndexOfIsManuallyEdited: Int = getColumnIndexOrThrow(_stmt, "isManuallyEdited")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfPhotoDate: Int = getColumnIndexOrThrow(_stmt, "photoDate")
      val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
      val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
      val _columnIndexOfRecordState: Int = getColumnIndexOrThrow(_stmt, "recordState")
      val _columnIndexOfDiaryDayId: Int = getColumnIndexOrThrow(_stmt, "diaryDayId")
      val _columnIndexOfLocationNameOverride: Int = getColumnIndexOrThrow(_stmt,
          "locationNameOverride")
      val _collectionPhotoGroups: LongSparseArray<MutableList<PhotoGroupWithPhotos>> =
          LongSparseArray<MutableList<PhotoGroupWithPhotos>>()
      val _collectionDiaryDay: LongSparseArray<DiaryDay?> = LongSparseArray<DiaryDay?>()
      while (_stmt.step()) {
        val _tmpKey: Long
        _tmpKey = _stmt.getLong(_columnIndexOfId)
        if (!_collectionPhotoGroups.containsKey(_tmpKey)) {
          _collectionPhotoGroups.put(_tmpKey, ArrayList<PhotoGroupWithPhotos>())
        }
        val _tmpKey_1: Long?
        if (_stmt.isNull(_columnIndexOfDiaryDayId)) {
          _tmpKey_1 = null
        } else {
          _tmpKey_1 = _stmt.getLong(_columnIndexOfDiaryDayId)
        }
        if (_tmpKey_1 != null) {
          _collectionDiaryDay.put(_tmpKey_1, null)
        }
      }
      _stmt.reset()
      __fetchRelationshipPhotoGroups(_connection, _collectionPhotoGroups)
      __fetchRelationshipDiaryDays(_connection, _collectionDiaryDay)
      // The relation maps were filled for every row the first pass read, and the single result is
      // built from the first row.
      val _result: BirdWithPhotos?
      if (_stmt.step()) {
        val _tmpBird: Bird
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpSpeciesId: Int?
        if (_stmt.isNull(_columnIndexOfSpeciesId)) {
          _tmpSpeciesId = null
        } else {
          _tmpSpeciesId = _stmt.getLong(_columnIndexOfSpeciesId).toInt()
        }
        val _tmpSpeciesName: String
        _tmpSpeciesName = _stmt.getText(_columnIndexOfSpeciesName)
        val _tmpChineseName: String?
        if (_stmt.isNull(_columnIndexOfChineseName)) {
          _tmpChineseName = null
        } else {
          _tmpChineseName = _stmt.getText(_columnIndexOfChineseName)
        }
        val _tmpLatinName: String?
        if (_stmt.isNull(_columnIndexOfLatinName)) {
          _tmpLatinName = null
        } else {
          _tmpLatinName = _stmt.getText(_columnIndexOfLatinName)
        }
        val _tmpEditedName: String?
        if (_stmt.isNull(_columnIndexOfEditedName)) {
          _tmpEditedName = null
        } else {
          _tmpEditedName = _stmt.getText(_columnIndexOfEditedName)
        }
        val _tmpConfidence: Double?
        if (_stmt.isNull(_columnIndexOfConfidence)) {
          _tmpConfidence = null
        } else {
          _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence)
        }
        val _tmpIdentificationSource: String?
        if (_stmt.isNull(_columnIndexOfIdentificationSource)) {
          _tmpIdentificationSource = null
        } else {
          _tmpIdentificationSource = _stmt.getText(_columnIndexOfIdentificationSource)
        }
        val _tmpCoverPhotoIdentifier: String?
        if (_stmt.isNull(_columnIndexOfCoverPhotoIdentifier)) {
          _tmpCoverPhotoIdentifier = null
        } else {
          _tmpCoverPhotoIdentifier = _stmt.getText(_columnIndexOfCoverPhotoIdentifier)
        }
        val _tmpSpeciesCategory: SpeciesCategory
        val _tmp: String
        _tmp = _stmt.getText(_columnIndexOfSpeciesCategory)
        _tmpSpeciesCategory = __converters.toSpeciesCategory(_tmp)
        val _tmpIsManuallyEdited: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfIsManuallyEdited).toInt()
        _tmpIsManuallyEdited = _tmp_1 != 0
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpPhotoDate: Long
        _tmpPhotoDate = _stmt.getLong(_columnIndexOfPhotoDate)
        val _tmpLatitude: Double?
        if (_stmt.isNull(_columnIndexOfLatitude)) {
          _tmpLatitude = null
        } else {
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
        }
        val _tmpLongitude: Double?
        if (_stmt.isNull(_columnIndexOfLongitude)) {
          _tmpLongitude = null
        } else {
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
        }
        val _tmpRecordState: RecordState
        val _tmp_2: String
        _tmp_2 = _stmt.getText(_columnIndexOfRecordState)
        _tmpRecordState = __converters.toRecordState(_tmp_2)
        val _tmpDiaryDayId: Long?
        if (_stmt.isNull(_columnIndexOfDiaryDayId)) {
          _tmpDiaryDayId = null
        } else {
          _tmpDiaryDayId = _stmt.getLong(_columnIndexOfDiaryDayId)
        }
        val _tmpLocationNameOverride: String?
        if (_stmt.isNull(_columnIndexOfLocationNameOverride)) {
          _tmpLocationNameOverride = null
        } else {
          _tmpLocationNameOverride = _stmt.getText(_columnIndexOfLocationNameOverride)
        }
        _tmpBird =
            Bird(_tmpId, _tmpSpeciesId, _tmpSpeciesName, _tmpChineseName, _tmpLatinName,
            _tmpEditedName, _tmpConfidence, _tmpIdentificationSource, _tmpCoverPhotoIdentifier,
            _tmpSpeciesCategory, _tmpIsManuallyEdited, _tmpCreatedAt, _tmpPhotoDate, _tmpLatitude,
            _tmpLongitude, _tmpRecordState, _tmpDiaryDayId, _tmpLocationNameOverride)
        val _tmpPhotoGroupsCollection: List<PhotoGroupWithPhotos>?
        val _tmpKey_2: Long
        _tmpKey_2 = _stmt.getLong(_columnIndexOfId)
        _tmpPhotoGroupsCollection = _collectionPhotoGroups.get(_tmpKey_2)
        if (_tmpPhotoGroupsCollection == null) {
          error("Required value was null.")
        }
        val _tmpKey_3: Long?
        if (_stmt.isNull(_columnIndexOfDiaryDayId)) {
          _tmpKey_3 = null
        } else {
          _tmpKey_3 = _stmt.getLong(_columnIndexOfDiaryDayId)
        }
        val _tmpDiaryDayCollection: DiaryDay?
        if (_tmpKey_3 != null) {
          _tmpDiaryDayCollection = _collectionDiaryDay.get(_tmpKey_3)
        } else {
          _tmpDiaryDayCollection = null
        }
        _result = BirdWithPhotos(_tmpBird, _tmpPhotoGroupsCollection, _tmpDiaryDayCollection)
      } else {
        _result = null
      }
      _result
    }
  }

  /**
   * Matches birds by the name shown for them: COALESCE takes the first non-null of editedName,
   * chineseName and speciesName. For example, a bird with editedName null, chineseName "A" and
   * speciesName "B" matches the argument "A" but not "B". Results come oldest first, unlike the
   * other bird lists here.
   */
  public override suspend fun fetchByDisplayName(displayName: String): List<BirdWithPhotos> =
      performSuspending(__db, true, true) { _connection ->
    val _sql: String =
        "SELECT * FROM birds WHERE COALESCE(editedName, chineseName, speciesName) = ? ORDER BY photoDate ASC"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // The display name is bound as text and compared with =, so the match is exact under
      // SQLite's default comparison for the column.
      _stmt.bindText(_argIndex, displayName)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfSpeciesId: Int = getColumnIndexOrThrow(_stmt, "speciesId")
      val _columnIndexOfSpeciesName: Int = getColumnIndexOrThrow(_stmt, "speciesName")
      val _columnIndexOfChineseName: Int = getColumnIndexOrThrow(_stmt, "chineseName")
      val _columnIndexOfLatinName: Int = getColumnIndexOrThrow(_stmt, "latinName")
      val _columnIndexOfEditedName: Int = getColumnIndexOrThrow(_stmt, "editedName")
      val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
      val _columnIndexOfIdentificationSource: Int = getColumnIndexOrThrow(_stmt,
          "identificationSource")
      val _columnIndexOfCoverPhotoIdentifier: Int = getColumnIndexOrThrow(_stmt,
          "coverPhotoIdentifier")
      val _columnIndexOfSpeciesCategory: Int = getColumnIndexOrThrow(_stmt, "speciesCategory")
      val _columnIndexOfIsManuallyEdited: Int = getColumnIndexOrThrow(_stmt, "isManuallyEdited")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfPhotoDate: Int = getColumnIndexOrThrow(_stmt, "photoDate")
      val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
      val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
      val _columnIndexOfRecordState: Int = getColumnIndexOrThrow(_stmt, "recordState")
      val _columnIndexOfDiaryDayId: Int = getColumnIndexOrThrow(_stmt, "diaryDayId")
      val _columnIndexOfLocationNameOverride: Int = getColumnIndexOrThrow(_stmt,
          "locationNameOverride")
      val _collectionPhotoGroups: LongSparseArray<MutableList<PhotoGroupWithPhotos>> =
          LongSparseArray<MutableList<PhotoGroupWithPhotos>>()
      val _collectionDiaryDay: LongSparseArray<DiaryDay?> = LongSparseArray<DiaryDay?>()
      while (_stmt.step()) {
        val _tmpKey: Long
        _tmpKey = _stmt.getLong(_columnIndexOfId)
        if (!_collectionPhotoGroups.containsKey(_tmpKey)) {
          _collectionPhotoGroups.put(_tmpKey, ArrayList<PhotoGroupWithPhotos>())
        }
        val _tmpKey_1: Long?
        if (_stmt.isNull(_columnIndexOfDiaryDayId)) {
          _tmpKey_1 = null
        } else {
          _tmpKey_1 = _stmt.getLong(_columnIndexOfDiaryDayId)
        }
        if (_tmpKey_1 != null) {
          _collectionDiaryDay.put(_tmpKey_1, null)
        }
      }
      _stmt.reset()
      __fetchRelationshipPhotoGroups(_connection, _collectionPhotoGroups)
      __fetchRelationshipDiaryDays(_connection, _collectionDiaryDay)
      val _result: MutableList<BirdWithPhotos> = ArrayList<BirdWithPhotos>()
      while (_stmt.step()) {
        val _item: BirdWithPhotos
        val _tmpBird: Bird
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpSpeciesId: Int?
        if (_stmt.isNull(_columnIndexOfSpeciesId)) {
          _tmpSpeciesId = null
        } else {
          _tmpSpeciesId = _stmt.getLong(_columnIndexOfSpeciesId).toInt()
        }
        val _tmpSpeciesName: String
        _tmpSpeciesName = _stmt.getText(_columnIndexOfSpeciesName)
        val _tmpChineseName: String?
        if (_stmt.isNull(_columnIndexOfChineseName)) {
          _tmpChineseName = null
        } else {
          _tmpChineseName = _stmt.getText(_columnIndexOfChineseName)
        }
        val _tmpLatinName: String?
        if (_stmt.isNull(_columnIndexOfLatinName)) {
          _tmpLatinName = null
        } else {
          _tmpLatinName = _stmt.getText(_columnIndexOfLatinName)
        }
        val _tmpEditedName: String?
        if (_stmt.isNull(_columnIndexOfEditedName)) {
          _tmpEditedName = null
        } else {
          _tmpEditedName = _stmt.getText(_columnIndexOfEditedName)
        }
        val _tmpConfidence: Double?
        if (_stmt.isNull(_columnIndexOfConfidence)) {
          _tmpConfidence = null
        } else {
          _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence)
        }
        val _tmpIdentificationSource: String?
        if (_stmt.isNull(_columnIndexOfIdentificationSource)) {
          _tmpIdentificationSource = null
        } else {
          _tmpIdentificationSource = _stmt.getText(_columnIndexOfIdentificationSource)
        }
        val _tmpCoverPhotoIdentifier: String?
        if (_stmt.isNull(_columnIndexOfCoverPhotoIdentifier)) {
          _tmpCoverPhotoIdentifier = null
        } else {
          _tmpCoverPhotoIdentifier = _stmt.getText(_columnIndexOfCoverPhotoIdentifier)
        }
        val _tmpSpeciesCategory: SpeciesCategory
        val _tmp: String
        _tmp = _stmt.getText(_columnIndexOfSpeciesCategory)
        _tmpSpeciesCategory = __converters.toSpeciesCategory(_tmp)
        val _tmpIsManuallyEdited: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfIsManuallyEdited).toInt()
        _tmpIsManuallyEdited = _tmp_1 != 0
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpPhotoDate: Long
        _tmpPhotoDate = _stmt.getLong(_columnIndexOfPhotoDate)
        val _tmpLatitude: Double?
        if (_stmt.isNull(_columnIndexOfLatitude)) {
          _tmpLatitude = null
        } else {
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
        }
        val _tmpLongitude: Double?
        if (_stmt.isNull(_columnIndexOfLongitude)) {
          _tmpLongitude = null
        } else {
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
        }
        val _tmpRecordState: RecordState
        val _tmp_2: String
        _tmp_2 = _stmt.getText(_columnIndexOfRecordState)
        _tmpRecordState = __converters.toRecordState(_tmp_2)
        val _tmpDiaryDayId: Long?
        if (_stmt.isNull(_columnIndexOfDiaryDayId)) {
          _tmpDiaryDayId = null
        } else {
          _tmpDiaryDayId = _stmt.getLong(_columnIndexOfDiaryDayId)
        }
        val _tmpLocationNameOverride: String?
        if (_stmt.isNull(_columnIndexOfLocationNameOverride)) {
          _tmpLocationNameOverride = null
        } else {
          _tmpLocationNameOverride = _stmt.getText(_columnIndexOfLocationNameOverride)
        }
        _tmpBird =
            Bird(_tmpId, _tmpSpeciesId, _tmpSpeciesName, _tmpChineseName, _tmpLatinName,
            _tmpEditedName, _tmpConfidence, _tmpIdentificationSource, _tmpCoverPhotoIdentifier,
            _tmpSpeciesCategory, _tmpIsManuallyEdited, _tmpCreatedAt, _tmpPhotoDate, _tmpLatitude,
            _tmpLongitude, _tmpRecordState, _tmpDiaryDayId, _tmpLocationNameOverride)
        val _tmpPhotoGroupsCollection: List<PhotoGroupWithPhotos>?
        val _tmpKey_2: Long
        _tmpKey_2 = _stmt.getLong(_columnIndexOfId)
        _tmpPhotoGroupsCollection = _collectionPhotoGroups.get(_tmpKey_2)
        if (_tmpPhotoGroupsCollection == null) {
          error("Required value was null.")
        }
        val _tmpKey_3: Long?
        if (_stmt.isNull(_columnIndexOfDiaryDayId)) {
          _tmpKey_3 = null
        } else {
          _tmpKey_3 = _stmt.getLong(_columnIndexOfDiaryDayId)
        }
        val _tmpDiaryDayCollection: DiaryDay?
        if (_tmpKey_3 != null) {
          _tmpDiaryDayCollection = _collectionDiaryDay.get(_tmpKey_3)
        } else {
          _tmpDiaryDayCollection = null
        }
        _item = BirdWithPhotos(_tmpBird, _tmpPhotoGroupsCollection, _tmpDiaryDayCollection)
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * Returns a Flow that loads one bird like fetchById and repeats the load on each write to birds,
   * photo_groups, bird_photos or diary_days. Invalidation is per table, so a write to any bird or
   * photo re-runs the query even when this bird is unchanged; a missing or deleted id yields null.
   */
  public override fun observeById(id: Long): Flow<BirdWithPhotos?> {
    val _sql: String = "SELECT * FROM birds WHERE id = ?"
    return createFlow(__db, true,
        arrayOf<String>("bird_photos", "photo_groups", "diary_days", "birds")) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSpeciesId: Int = getColumnIndexOrThrow(_stmt, "speciesId")
        val _columnIndexOfSpeciesName: Int = getColumnIndexOrThrow(_stmt, "speciesName")
        val _columnIndexOfChineseName: Int = getColumnIndexOrThrow(_stmt, "chineseName")
        val _columnIndexOfLatinName: Int = getColumnIndexOrThrow(_stmt, "latinName")
        val _columnIndexOfEditedName: Int = getColumnIndexOrThrow(_stmt, "editedName")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfIdentificationSource: Int = getColumnIndexOrThrow(_stmt,
            "identificationSource")
        val _columnIndexOfCoverPhotoIdentifier: Int = getColumnIndexOrThrow(_stmt,
            "coverPhotoIdentifier")
        val _columnIndexOfSpeciesCategory: Int = getColumnIndexOrThrow(_stmt, "speciesCategory")
        val _columnIndexOfIsManuallyEdited: Int = getColumnIndexOrThrow(_stmt, "isManuallyEdited")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfPhotoDate: Int = getColumnIndexOrThrow(_stmt, "photoDate")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfRecordState: Int = getColumnIndexOrThrow(_stmt, "recordState")
        val _columnIndexOfDiaryDayId: Int = getColumnIndexOrThrow(_stmt, "diaryDayId")
        val _columnIndexOfLocationNameOverride: Int = getColumnIndexOrThrow(_stmt,
            "locationNameOverride")
        val _collectionPhotoGroups: LongSparseArray<MutableList<PhotoGroupWithPhotos>> =
            LongSparseArray<MutableList<PhotoGroupWithPhotos>>()
        val _collectionDiaryDay: LongSparseArray<DiaryDay?> = LongSparseArray<DiaryDay?>()
        while (_stmt.step()) {
          val _tmpKey: Long
          _tmpKey = _stmt.getLong(_columnIndexOfId)
          if (!_collectionPhotoGroups.containsKey(_tmpKey)) {
            _collectionPhotoGroups.put(_tmpKey, ArrayList<PhotoGroupWithPhotos>())
          }
          val _tmpKey_1: Long?
          if (_stmt.isNull(_columnIndexOfDiaryDayId)) {
            _tmpKey_1 = null
          } else {
            _tmpKey_1 = _stmt.getLong(_columnIndexOfDiaryDayId)
          }
          if (_tmpKey_1 != null) {
            _collectionDiaryDay.put(_tmpKey_1, null)
          }
        }
        _stmt.reset()
        __fetchRelationshipPhotoGroups(_connection, _collectionPhotoGroups)
        __fetchRelationshipDiaryDays(_connection, _collectionDiaryDay)
        // Null here means the id matches no bird at the time of this run; a later insert of that
        // id makes a later run return it.
        val _result: BirdWithPhotos?
        if (_stmt.step()) {
          val _tmpBird: Bird
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSpeciesId: Int?
          if (_stmt.isNull(_columnIndexOfSpeciesId)) {
            _tmpSpeciesId = null
          } else {
            _tmpSpeciesId = _stmt.getLong(_columnIndexOfSpeciesId).toInt()
          }
          val _tmpSpeciesName: String
          _tmpSpeciesName = _stmt.getText(_columnIndexOfSpeciesName)
          val _tmpChineseName: String?
          if (_stmt.isNull(_columnIndexOfChineseName)) {
            _tmpChineseName = null
          } else {
            _tmpChineseName = _stmt.getText(_columnIndexOfChineseName)
          }
          val _tmpLatinName: String?
          if (_stmt.isNull(_columnIndexOfLatinName)) {
            _tmpLatinName = null
          } else {
            _tmpLatinName = _stmt.getText(_columnIndexOfLatinName)
          }
          val _tmpEditedName: String?
          if (_stmt.isNull(_columnIndexOfEditedName)) {
            _tmpEditedName = null
          } else {
            _tmpEditedName = _stmt.getText(_columnIndexOfEditedName)
          }
          val _tmpConfidence: Double?
          if (_stmt.isNull(_columnIndexOfConfidence)) {
            _tmpConfidence = null
          } else {
            _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence)
          }
          val _tmpIdentificationSource: String?
          if (_stmt.isNull(_columnIndexOfIdentificationSource)) {
            _tmpIdentificationSource = null
          } else {
            _tmpIdentificationSource = _stmt.getText(_columnIndexOfIdentificationSource)
          }
          val _tmpCoverPhotoIdentifier: String?
          if (_stmt.isNull(_columnIndexOfCoverPhotoIdentifier)) {
            _tmpCoverPhotoIdentifier = null
          } else {
            _tmpCoverPhotoIdentifier = _stmt.getText(_columnIndexOfCoverPhotoIdentifier)
          }
          val _tmpSpeciesCategory: SpeciesCategory
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfSpeciesCategory)
          _tmpSpeciesCategory = __converters.toSpeciesCategory(_tmp)
          val _tmpIsManuallyEdited: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsManuallyEdited).toInt()
          _tmpIsManuallyEdited = _tmp_1 != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpPhotoDate: Long
          _tmpPhotoDate = _stmt.getLong(_columnIndexOfPhotoDate)
          val _tmpLatitude: Double?
          if (_stmt.isNull(_columnIndexOfLatitude)) {
            _tmpLatitude = null
          } else {
            _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          }
          val _tmpLongitude: Double?
          if (_stmt.isNull(_columnIndexOfLongitude)) {
            _tmpLongitude = null
          } else {
            _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          }
          val _tmpRecordState: RecordState
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfRecordState)
          _tmpRecordState = __converters.toRecordState(_tmp_2)
          val _tmpDiaryDayId: Long?
          if (_stmt.isNull(_columnIndexOfDiaryDayId)) {
            _tmpDiaryDayId = null
          } else {
            _tmpDiaryDayId = _stmt.getLong(_columnIndexOfDiaryDayId)
          }
          val _tmpLocationNameOverride: String?
          if (_stmt.isNull(_columnIndexOfLocationNameOverride)) {
            _tmpLocationNameOverride = null
          } else {
            _tmpLocationNameOverride = _stmt.getText(_columnIndexOfLocationNameOverride)
          }
          _tmpBird =
              Bird(_tmpId, _tmpSpeciesId, _tmpSpeciesName, _tmpChineseName, _tmpLatinName,
              _tmpEditedName, _tmpConfidence, _tmpIdentificationSource, _tmpCoverPhotoIdentifier,
              _tmpSpeciesCategory, _tmpIsManuallyEdited, _tmpCreatedAt, _tmpPhotoDate, _tmpLatitude,
              _tmpLongitude, _tmpRecordState, _tmpDiaryDayId, _tmpLocationNameOverride)
          val _tmpPhotoGroupsCollection: List<PhotoGroupWithPhotos>?
          val _tmpKey_2: Long
          _tmpKey_2 = _stmt.getLong(_columnIndexOfId)
          _tmpPhotoGroupsCollection = _collectionPhotoGroups.get(_tmpKey_2)
          if (_tmpPhotoGroupsCollection == null) {
            error("Required value was null.")
          }
          val _tmpKey_3: Long?
          if (_stmt.isNull(_columnIndexOfDiaryDayId)) {
            _tmpKey_3 = null
          } else {
            _tmpKey_3 = _stmt.getLong(_columnIndexOfDiaryDayId)
          }
          val _tmpDiaryDayCollection: DiaryDay?
          if (_tmpKey_3 != null) {
            _tmpDiaryDayCollection = _collectionDiaryDay.get(_tmpKey_3)
          } else {
            _tmpDiaryDayCollection = null
          }
          _result = BirdWithPhotos(_tmpBird, _tmpPhotoGroupsCollection, _tmpDiaryDayCollection)
        } else {
          _result = null
        }
        _result
      }
    }
  }

  /**
   * Read-only without a transaction; returns every cover with no ORDER BY, so the order is
   * unspecified.
   */
  public override suspend fun fetchSpeciesGuideCovers(): List<SpeciesGuideCover> =
      performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM species_guide_covers"
    _connection.prepare(_sql).use { _stmt ->
      val _columnIndexOfSpeciesKey: Int = getColumnIndexOrThrow(_stmt, "speciesKey")
      val _columnIndexOfAssetIdentifier: Int = getColumnIndexOrThrow(_stmt, "assetIdentifier")
      // Both columns are read with getText and no null check, matching the two non-null fields of
      // SpeciesGuideCover.
      val _result: MutableList<SpeciesGuideCover> = ArrayList<SpeciesGuideCover>()
      while (_stmt.step()) {
        val _item: SpeciesGuideCover
        val _tmpSpeciesKey: String
        _tmpSpeciesKey = _stmt.getText(_columnIndexOfSpeciesKey)
        val _tmpAssetIdentifier: String
        _tmpAssetIdentifier = _stmt.getText(_columnIndexOfAssetIdentifier)
        _item = SpeciesGuideCover(_tmpSpeciesKey, _tmpAssetIdentifier)
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * Returns a Flow of all covers that re-runs the query only when species_guide_covers is written;
   * writes to the bird tables do not trigger it.
   */
  public override fun observeSpeciesGuideCovers(): Flow<List<SpeciesGuideCover>> {
    val _sql: String = "SELECT * FROM species_guide_covers"
    // false because this is a single-table read with no relation lookups that would need a
    // consistent view.
    return createFlow(__db, false, arrayOf<String>("species_guide_covers")) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        val _columnIndexOfSpeciesKey: Int = getColumnIndexOrThrow(_stmt, "speciesKey")
        val _columnIndexOfAssetIdentifier: Int = getColumnIndexOrThrow(_stmt, "assetIdentifier")
        val _result: MutableList<SpeciesGuideCover> = ArrayList<SpeciesGuideCover>()
        while (_stmt.step()) {
          val _item: SpeciesGuideCover
          val _tmpSpeciesKey: String
          _tmpSpeciesKey = _stmt.getText(_columnIndexOfSpeciesKey)
          val _tmpAssetIdentifier: String
          _tmpAssetIdentifier = _stmt.getText(_columnIndexOfAssetIdentifier)
          _item = SpeciesGuideCover(_tmpSpeciesKey, _tmpAssetIdentifier)
          _result.add(_item)
        }
        _result
      }
    }
  }

  /**
   * Deletes diary days that have no location name and no bird pointing at them. The subquery drops
   * null diaryDayIds because NOT IN against a list containing NULL is never true, which would make
   * the statement delete nothing. For example, day 5 with no locationName and no bird whose
   * diaryDayId is 5 is deleted, while day 6 with a locationName stays even without birds.
   */
  public override suspend fun deleteEmptyDiaryDays(): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String =
        "DELETE FROM diary_days WHERE locationName IS NULL AND id NOT IN (SELECT DISTINCT diaryDayId FROM birds WHERE diaryDayId IS NOT NULL)"
    // A single step runs the DELETE to completion; a write statement produces no rows to step
    // through.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Sets or clears one bird's location name override without rewriting the rest of the row;
   * passing null stores NULL. An id with no bird changes nothing and raises no error.
   */
  public override suspend fun updateRecordLocationName(recordId: Long, text: String?): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE birds SET locationNameOverride = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // A null text is bound as SQL NULL, which is how the override is cleared.
      if (text == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, text)
      }
      _argIndex = 2
      _stmt.bindLong(_argIndex, recordId)
      _stmt.step()
    }
  }

  /**
   * Removes every cover in one statement inside a write transaction.
   */
  public override suspend fun deleteAllSpeciesGuideCovers(): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM species_guide_covers"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Removes every bird row in one statement; the statement itself names only the birds table,
   * leaving groups, photos and diary days to whatever the rest of the schema does.
   */
  public override suspend fun deleteAllBirds(): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM birds"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Removes every diary day row in one statement; birds keep whatever diaryDayId values they hold.
   */
  public override suspend fun deleteAllDiaryDays(): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM diary_days"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Appends to each list in _map the photos whose photoGroupId equals that list's key. Keys are
   * photo group ids, the lists are owned by the caller and filled in place, and nothing is
   * returned.
   */
  private fun __fetchRelationshipBirdPhotos(_connection: SQLiteConnection,
      _map: LongSparseArray<MutableList<BirdPhoto>>): Unit {
    // An empty map returns before building SQL, so no statement with an empty IN () is ever
    // prepared.
    if (_map.isEmpty()) {
      return
    }
    // SQLite may cap bound parameters at 999, so recursiveFetchLongSparseArray splits a larger map
    // into chunks of at most 999 keys and calls this method on each. With 2500 keys that makes
    // three queries of 999, 999 and 502 keys; true marks the values as lists filled in place.
    if (_map.size() > 999) {
      recursiveFetchLongSparseArray(_map, true) { _tmpMap ->
        __fetchRelationshipBirdPhotos(_connection, _tmpMap)
      }
      return
    }
    // The column list is explicit rather than SELECT *, so the fixed column indexes further down
    // stay valid whatever order the table's columns have.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT `id`,`photoGroupId`,`assetIdentifier`,`mimeType`,`contentHash`,`capturedAt`,`latitude`,`longitude`,`mediaType`,`duration`,`localVideoFilename`,`sortIndex` FROM `bird_photos` WHERE `photoGroupId` IN (")
    val _inputSize: Int = _map.size()
    // Adds one ? per key, separated by commas; three keys give IN (?,?,?).
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _statement: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    // LongSparseArray keeps its keys sorted, so keyAt walks them in ascending order and binds them
    // to positions 1 to n.
    for (i in 0 until _map.size()) {
      val _item: Long = _map.keyAt(i)
      _statement.bindLong(_argIndex, _item)
      _argIndex++
    }
    try {
      // getColumnIndex returns -1 when the column is absent; the early return leaves every list as
      // it was, and the finally block still closes the statement.
      val _itemKeyIndex: Int = getColumnIndex(_statement, "photoGroupId")
      if (_itemKeyIndex == -1) {
        return
      }
      // These indexes follow the order of the explicit column list in the SELECT above and must
      // change together with it.
      val _columnIndexOfId: Int = 0
      val _columnIndexOfPhotoGroupId: Int = 1
      val _columnIndexOfAssetIdentifier: Int = 2
      val _columnIndexOfMimeType: Int = 3
      val _columnIndexOfContentHash: Int = 4
      val _columnIndexOfCapturedAt: Int = 5
      val _columnIndexOfLatitude: Int = 6
      val _columnIndexOfLongitude: Int = 7
      val _columnIndexOfMediaType: Int = 8
      val _columnIndexOfDuration: Int = 9
      val _columnIndexOfLocalVideoFilename: Int = 10
      val _columnIndexOfSortIndex: Int = 11
      // No ORDER BY: photos are appended in the order SQLite returns them, and sortIndex is read
      // into each BirdPhoto but not used to order the lists here.
      while (_statement.step()) {
        val _tmpKey: Long
        _tmpKey = _statement.getLong(_itemKeyIndex)
        // The IN filter makes every returned key one of the bound ones, so this lookup finds a
        // list; the null guard just skips such a row if it ever occurred.
        val _tmpRelation: MutableList<BirdPhoto>? = _map.get(_tmpKey)
        if (_tmpRelation != null) {
          val _item_1: BirdPhoto
          val _tmpId: Long
          _tmpId = _statement.getLong(_columnIndexOfId)
          val _tmpPhotoGroupId: Long
          _tmpPhotoGroupId = _statement.getLong(_columnIndexOfPhotoGroupId)
          val _tmpAssetIdentifier: String
          _tmpAssetIdentifier = _statement.getText(_columnIndexOfAssetIdentifier)
          val _tmpMimeType: String
          _tmpMimeType = _statement.getText(_columnIndexOfMimeType)
          val _tmpContentHash: String?
          if (_statement.isNull(_columnIndexOfContentHash)) {
            _tmpContentHash = null
          } else {
            _tmpContentHash = _statement.getText(_columnIndexOfContentHash)
          }
          val _tmpCapturedAt: Long?
          if (_statement.isNull(_columnIndexOfCapturedAt)) {
            _tmpCapturedAt = null
          } else {
            _tmpCapturedAt = _statement.getLong(_columnIndexOfCapturedAt)
          }
          val _tmpLatitude: Double?
          if (_statement.isNull(_columnIndexOfLatitude)) {
            _tmpLatitude = null
          } else {
            _tmpLatitude = _statement.getDouble(_columnIndexOfLatitude)
          }
          val _tmpLongitude: Double?
          if (_statement.isNull(_columnIndexOfLongitude)) {
            _tmpLongitude = null
          } else {
            _tmpLongitude = _statement.getDouble(_columnIndexOfLongitude)
          }
          val _tmpMediaType: String
          _tmpMediaType = _statement.getText(_columnIndexOfMediaType)
          val _tmpDuration: Double?
          if (_statement.isNull(_columnIndexOfDuration)) {
            _tmpDuration = null
          } else {
            _tmpDuration = _statement.getDouble(_columnIndexOfDuration)
          }
          val _tmpLocalVideoFilename: String?
          if (_statement.isNull(_columnIndexOfLocalVideoFilename)) {
            _tmpLocalVideoFilename = null
          } else {
            _tmpLocalVideoFilename = _statement.getText(_columnIndexOfLocalVideoFilename)
          }
          val _tmpSortIndex: Int
          // Stored as a 64-bit integer and narrowed to Int, mirroring the widening on write.
          _tmpSortIndex = _statement.getLong(_columnIndexOfSortIndex).toInt()
          _item_1 =
              BirdPhoto(_tmpId, _tmpPhotoGroupId, _tmpAssetIdentifier, _tmpMimeType, _tmpContentHash,
              _tmpCapturedAt, _tmpLatitude, _tmpLongitude, _tmpMediaType, _tmpDuration,
              _tmpLocalVideoFilename, _tmpSortIndex)
          _tmpRelation.add(_item_1)
        }
      }
    } finally {
      // Closes the statement on every exit from the try, including the early return and any
      // exception thrown while reading rows.
      _statement.close()
    }
  }

  /**
   * Appends to each list in _map the groups whose birdId equals that list's key, each with its
   * photos already loaded. Keys are bird ids, and the lists are owned by the caller and filled in
   * place.
   */
  private fun __fetchRelationshipPhotoGroups(_connection: SQLiteConnection,
      _map: LongSparseArray<MutableList<PhotoGroupWithPhotos>>): Unit {
    if (_map.isEmpty()) {
      return
    }
    // Same chunking as for photos: above 999 bird ids the helper runs this method once per chunk
    // of at most 999.
    if (_map.size() > 999) {
      recursiveFetchLongSparseArray(_map, true) { _tmpMap ->
        __fetchRelationshipPhotoGroups(_connection, _tmpMap)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT `id`,`birdId`,`sortIndex`,`mediaType`,`textContent` FROM `photo_groups` WHERE `birdId` IN (")
    val _inputSize: Int = _map.size()
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _statement: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    for (i in 0 until _map.size()) {
      val _item: Long = _map.keyAt(i)
      _statement.bindLong(_argIndex, _item)
      _argIndex++
    }
    try {
      // The key column here is birdId, the link from a group back to the bird whose list it joins.
      val _itemKeyIndex: Int = getColumnIndex(_statement, "birdId")
      if (_itemKeyIndex == -1) {
        return
      }
      val _columnIndexOfId: Int = 0
      val _columnIndexOfBirdId: Int = 1
      val _columnIndexOfSortIndex: Int = 2
      val _columnIndexOfMediaType: Int = 3
      val _columnIndexOfTextContent: Int = 4
      // Maps each group id to the photo list that __fetchRelationshipBirdPhotos will fill; an
      // empty list per group is what gives a group without photos an empty list.
      val _collectionPhotos: LongSparseArray<MutableList<BirdPhoto>> =
          LongSparseArray<MutableList<BirdPhoto>>()
      // First pass over the groups only collects their ids, so all photos can be fetched in one
      // batched query.
      while (_statement.step()) {
        val _tmpKey: Long
        _tmpKey = _statement.getLong(_columnIndexOfId)
        if (!_collectionPhotos.containsKey(_tmpKey)) {
          _collectionPhotos.put(_tmpKey, ArrayList<BirdPhoto>())
        }
      }
      // Rewinds the group statement so the second pass can build the groups from the same rows
      // after the photos are in place.
      _statement.reset()
      // Loads photos for every group found above before any PhotoGroupWithPhotos is built, because
      // the second pass hands these lists over as they stand.
      __fetchRelationshipBirdPhotos(_connection, _collectionPhotos)
      // Groups are appended in the order SQLite returns them; there is no ORDER BY, and sortIndex
      // is read into each PhotoGroup without being used to order the lists here.
      while (_statement.step()) {
        val _tmpKey_1: Long
        _tmpKey_1 = _statement.getLong(_itemKeyIndex)
        val _tmpRelation: MutableList<PhotoGroupWithPhotos>? = _map.get(_tmpKey_1)
        if (_tmpRelation != null) {
          val _item_1: PhotoGroupWithPhotos
          val _tmpGroup: PhotoGroup
          val _tmpId: Long
          _tmpId = _statement.getLong(_columnIndexOfId)
          val _tmpBirdId: Long
          _tmpBirdId = _statement.getLong(_columnIndexOfBirdId)
          val _tmpSortIndex: Int
          _tmpSortIndex = _statement.getLong(_columnIndexOfSortIndex).toInt()
          val _tmpMediaType: ObservationMediaType
          val _tmp: String
          _tmp = _statement.getText(_columnIndexOfMediaType)
          _tmpMediaType = __converters.toObservationMediaType(_tmp)
          val _tmpTextContent: String?
          if (_statement.isNull(_columnIndexOfTextContent)) {
            _tmpTextContent = null
          } else {
            _tmpTextContent = _statement.getText(_columnIndexOfTextContent)
          }
          _tmpGroup = PhotoGroup(_tmpId, _tmpBirdId, _tmpSortIndex, _tmpMediaType, _tmpTextContent)
          val _tmpPhotosCollection: MutableList<BirdPhoto>
          val _tmpKey_2: Long
          _tmpKey_2 = _statement.getLong(_columnIndexOfId)
          // Every group id was registered in the first pass, so a missing list would mean the rows
          // changed between the two passes.
          _tmpPhotosCollection = _collectionPhotos.get(_tmpKey_2) ?:
              error("Required value was null.")
          _item_1 = PhotoGroupWithPhotos(_tmpGroup, _tmpPhotosCollection)
          _tmpRelation.add(_item_1)
        }
      }
    } finally {
      _statement.close()
    }
  }

  /**
   * Fills each slot in _map with the diary day whose id is the slot's key. Keys are day ids whose
   * values start as null, and a key with no matching row stays null.
   */
  private fun __fetchRelationshipDiaryDays(_connection: SQLiteConnection,
      _map: LongSparseArray<DiaryDay?>): Unit {
    if (_map.isEmpty()) {
      return
    }
    // false marks the values as single objects rather than lists, so each chunk's results are
    // copied back into this map instead of being filled in place.
    if (_map.size() > 999) {
      recursiveFetchLongSparseArray(_map, false) { _tmpMap ->
        __fetchRelationshipDiaryDays(_connection, _tmpMap)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    // The explicit column list matches the fixed indexes below, in the same way as the other
    // relation loaders.
    _stringBuilder.append("SELECT `id`,`dayKey`,`dayStart`,`latitude`,`longitude`,`locationName`,`locationSourceRecordId` FROM `diary_days` WHERE `id` IN (")
    val _inputSize: Int = _map.size()
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _statement: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    for (i in 0 until _map.size()) {
      val _item: Long = _map.keyAt(i)
      _statement.bindLong(_argIndex, _item)
      _argIndex++
    }
    try {
      // Here the key column is the day's own id, since each slot stands for exactly one day.
      val _itemKeyIndex: Int = getColumnIndex(_statement, "id")
      if (_itemKeyIndex == -1) {
        return
      }
      val _columnIndexOfId: Int = 0
      val _columnIndexOfDayKey: Int = 1
      val _columnIndexOfDayStart: Int = 2
      val _columnIndexOfLatitude: Int = 3
      val _columnIndexOfLongitude: Int = 4
      val _columnIndexOfLocationName: Int = 5
      val _columnIndexOfLocationSourceRecordId: Int = 6
      while (_statement.step()) {
        val _tmpKey: Long
        _tmpKey = _statement.getLong(_itemKeyIndex)
        // Only ids that were asked for are stored; the IN filter already limits the rows to those
        // ids.
        if (_map.containsKey(_tmpKey)) {
          val _item_1: DiaryDay
          val _tmpId: Long
          _tmpId = _statement.getLong(_columnIndexOfId)
          val _tmpDayKey: String
          _tmpDayKey = _statement.getText(_columnIndexOfDayKey)
          val _tmpDayStart: Long
          _tmpDayStart = _statement.getLong(_columnIndexOfDayStart)
          val _tmpLatitude: Double?
          if (_statement.isNull(_columnIndexOfLatitude)) {
            _tmpLatitude = null
          } else {
            _tmpLatitude = _statement.getDouble(_columnIndexOfLatitude)
          }
          val _tmpLongitude: Double?
          if (_statement.isNull(_columnIndexOfLongitude)) {
            _tmpLongitude = null
          } else {
            _tmpLongitude = _statement.getDouble(_columnIndexOfLongitude)
          }
          val _tmpLocationName: String?
          if (_statement.isNull(_columnIndexOfLocationName)) {
            _tmpLocationName = null
          } else {
            _tmpLocationName = _statement.getText(_columnIndexOfLocationName)
          }
          val _tmpLocationSourceRecordId: Long?
          if (_statement.isNull(_columnIndexOfLocationSourceRecordId)) {
            _tmpLocationSourceRecordId = null
          } else {
            _tmpLocationSourceRecordId = _statement.getLong(_columnIndexOfLocationSourceRecordId)
          }
          _item_1 =
              DiaryDay(_tmpId, _tmpDayKey, _tmpDayStart, _tmpLatitude, _tmpLongitude,
              _tmpLocationName, _tmpLocationSourceRecordId)
          // Replaces the null placeholder for this id with the loaded day; ids without a row keep
          // null, which callers read as no day.
          _map.put(_tmpKey, _item_1)
        }
      }
    } finally {
      _statement.close()
    }
  }

  /**
   * Appends to each list in _map the birds whose diaryDayId equals that list's key, each with its
   * photo groups, photos and diary day. Keys are day ids, the lists are owned by the caller, and
   * the call reaches down three levels through the other relation loaders.
   */
  private fun __fetchRelationshipBirds(_connection: SQLiteConnection,
      _map: LongSparseArray<MutableList<BirdWithPhotos>>): Unit {
    if (_map.isEmpty()) {
      return
    }
    // Above 999 day ids the helper splits the map and runs this method once per chunk, filling the
    // lists in place.
    if (_map.size() > 999) {
      recursiveFetchLongSparseArray(_map, true) { _tmpMap ->
        __fetchRelationshipBirds(_connection, _tmpMap)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT `id`,`speciesId`,`speciesName`,`chineseName`,`latinName`,`editedName`,`confidence`,`identificationSource`,`coverPhotoIdentifier`,`speciesCategory`,`isManuallyEdited`,`createdAt`,`photoDate`,`latitude`,`longitude`,`recordState`,`diaryDayId`,`locationNameOverride` FROM `birds` WHERE `diaryDayId` IN (")
    val _inputSize: Int = _map.size()
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _statement: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    for (i in 0 until _map.size()) {
      val _item: Long = _map.keyAt(i)
      _statement.bindLong(_argIndex, _item)
      _argIndex++
    }
    try {
      // Birds are grouped by diaryDayId, the column that points each bird at its day.
      val _itemKeyIndex: Int = getColumnIndex(_statement, "diaryDayId")
      if (_itemKeyIndex == -1) {
        return
      }
      val _columnIndexOfId: Int = 0
      val _columnIndexOfSpeciesId: Int = 1
      val _columnIndexOfSpeciesName: Int = 2
      val _columnIndexOfChineseName: Int = 3
      val _columnIndexOfLatinName: Int = 4
      val _columnIndexOfEditedName: Int = 5
      val _columnIndexOfConfidence: Int = 6
      val _columnIndexOfIdentificationSource: Int = 7
      val _columnIndexOfCoverPhotoIdentifier: Int = 8
      val _columnIndexOfSpeciesCategory: Int = 9
      val _columnIndexOfIsManuallyEdited: Int = 10
      val _columnIndexOfCreatedAt: Int = 11
      val _columnIndexOfPhotoDate: Int = 12
      val _columnIndexOfLatitude: Int = 13
      val _columnIndexOfLongitude: Int = 14
      val _columnIndexOfRecordState: Int = 15
      val _columnIndexOfDiaryDayId: Int = 16
      val _columnIndexOfLocationNameOverride: Int = 17
      // The same two maps used by the top-level bird queries: bird id to group list, and
      // diaryDayId to a day slot seeded with null.
      val _collectionPhotoGroups: LongSparseArray<MutableList<PhotoGroupWithPhotos>> =
          LongSparseArray<MutableList<PhotoGroupWithPhotos>>()
      val _collectionDiaryDay: LongSparseArray<DiaryDay?> = LongSparseArray<DiaryDay?>()
      // First pass over the birds collects bird ids and non-null diaryDayIds so groups and days
      // can be fetched in batches.
      while (_statement.step()) {
        val _tmpKey: Long
        _tmpKey = _statement.getLong(_columnIndexOfId)
        if (!_collectionPhotoGroups.containsKey(_tmpKey)) {
          _collectionPhotoGroups.put(_tmpKey, ArrayList<PhotoGroupWithPhotos>())
        }
        val _tmpKey_1: Long?
        if (_statement.isNull(_columnIndexOfDiaryDayId)) {
          _tmpKey_1 = null
        } else {
          _tmpKey_1 = _statement.getLong(_columnIndexOfDiaryDayId)
        }
        if (_tmpKey_1 != null) {
          _collectionDiaryDay.put(_tmpKey_1, null)
        }
      }
      // Rewinds the birds statement so the second pass reads the same rows once the group and day
      // maps are full.
      _statement.reset()
      __fetchRelationshipPhotoGroups(_connection, _collectionPhotoGroups)
      // Each bird in a day gets that same day loaded here again, so the day appears both as the
      // parent DiaryDayWithRecords day and inside every BirdWithPhotos of its list.
      __fetchRelationshipDiaryDays(_connection, _collectionDiaryDay)
      while (_statement.step()) {
        // diaryDayId is read as nullable because the column allows NULL, although only rows
        // matching the IN list, and so holding a non-null id, come back.
        val _tmpKey_2: Long?
        if (_statement.isNull(_itemKeyIndex)) {
          _tmpKey_2 = null
        } else {
          _tmpKey_2 = _statement.getLong(_itemKeyIndex)
        }
        if (_tmpKey_2 != null) {
          // The list for this day id is the caller's own list, so adding to it here is what fills
          // DiaryDayWithRecords.records.
          val _tmpRelation_1: MutableList<BirdWithPhotos>? = _map.get(_tmpKey_2)
          if (_tmpRelation_1 != null) {
            val _item_1: BirdWithPhotos
            val _tmpBird: Bird
            val _tmpId: Long
            _tmpId = _statement.getLong(_columnIndexOfId)
            val _tmpSpeciesId: Int?
            if (_statement.isNull(_columnIndexOfSpeciesId)) {
              _tmpSpeciesId = null
            } else {
              _tmpSpeciesId = _statement.getLong(_columnIndexOfSpeciesId).toInt()
            }
            val _tmpSpeciesName: String
            _tmpSpeciesName = _statement.getText(_columnIndexOfSpeciesName)
            val _tmpChineseName: String?
            if (_statement.isNull(_columnIndexOfChineseName)) {
              _tmpChineseName = null
            } else {
              _tmpChineseName = _statement.getText(_columnIndexOfChineseName)
            }
            val _tmpLatinName: String?
            if (_statement.isNull(_columnIndexOfLatinName)) {
              _tmpLatinName = null
            } else {
              _tmpLatinName = _statement.getText(_columnIndexOfLatinName)
            }
            val _tmpEditedName: String?
            if (_statement.isNull(_columnIndexOfEditedName)) {
              _tmpEditedName = null
            } else {
              _tmpEditedName = _statement.getText(_columnIndexOfEditedName)
            }
            val _tmpConfidence: Double?
            if (_statement.isNull(_columnIndexOfConfidence)) {
              _tmpConfidence = null
            } else {
              _tmpConfidence = _statement.getDouble(_columnIndexOfConfidence)
            }
            val _tmpIdentificationSource: String?
            if (_statement.isNull(_columnIndexOfIdentificationSource)) {
              _tmpIdentificationSource = null
            } else {
              _tmpIdentificationSource = _statement.getText(_columnIndexOfIdentificationSource)
            }
            val _tmpCoverPhotoIdentifier: String?
            if (_statement.isNull(_columnIndexOfCoverPhotoIdentifier)) {
              _tmpCoverPhotoIdentifier = null
            } else {
              _tmpCoverPhotoIdentifier = _statement.getText(_columnIndexOfCoverPhotoIdentifier)
            }
            val _tmpSpeciesCategory: SpeciesCategory
            val _tmp: String
            _tmp = _statement.getText(_columnIndexOfSpeciesCategory)
            _tmpSpeciesCategory = __converters.toSpeciesCategory(_tmp)
            val _tmpIsManuallyEdited: Boolean
            val _tmp_1: Int
            _tmp_1 = _statement.getLong(_columnIndexOfIsManuallyEdited).toInt()
            _tmpIsManuallyEdited = _tmp_1 != 0
            val _tmpCreatedAt: Long
            _tmpCreatedAt = _statement.getLong(_columnIndexOfCreatedAt)
            val _tmpPhotoDate: Long
            _tmpPhotoDate = _statement.getLong(_columnIndexOfPhotoDate)
            val _tmpLatitude: Double?
            if (_statement.isNull(_columnIndexOfLatitude)) {
              _tmpLatitude = null
            } else {
              _tmpLatitude = _statement.getDouble(_columnIndexOfLatitude)
            }
            val _tmpLongitude: Double?
            if (_statement.isNull(_columnIndexOfLongitude)) {
              _tmpLongitude = null
            } else {
              _tmpLongitude = _statement.getDouble(_columnIndexOfLongitude)
            }
            val _tmpRecordState: RecordState
            val _tmp_2: String
            _tmp_2 = _statement.getText(_columnIndexOfRecordState)
            _tmpRecordState = __converters.toRecordState(_tmp_2)
            val _tmpDiaryDayId: Long?
            if (_statement.isNull(_columnIndexOfDiaryDayId)) {
              _tmpDiaryDayId = null
            } else {
              _tmpDiaryDayId = _statement.getLong(_columnIndexOfDiaryDayId)
            }
            val _tmpLocationNameOverride: String?
            if (_statement.isNull(_columnIndexOfLocationNameOverride)) {
              _tmpLocationNameOverride = null
            } else {
              _tmpLocationNameOverride = _statement.getText(_columnIndexOfLocationNameOverride)
            }
            _tmpBird =
                Bird(_tmpId, _tmpSpeciesId, _tmpSpeciesName, _tmpChineseName, _tmpLatinName,
                _tmpEditedName, _tmpConfidence, _tmpIdentificationSource, _tmpCoverPhotoIdentifier,
                _tmpSpeciesCategory, _tmpIsManuallyEdited, _tmpCreatedAt, _tmpPhotoDate, _tmpLatitude,
                _tmpLongitude, _tmpRecordState, _tmpDiaryDayId, _tmpLocationNameOverride)
            val _tmpPhotoGroupsCollection: MutableList<PhotoGroupWithPhotos>
            val _tmpKey_3: Long
            _tmpKey_3 = _statement.getLong(_columnIndexOfId)
            // Every bird id was registered in the first pass, so a missing group list would mean
            // the rows changed between the passes.
            _tmpPhotoGroupsCollection = _collectionPhotoGroups.get(_tmpKey_3) ?:
                error("Required value was null.")
            val _tmpKey_4: Long?
            if (_statement.isNull(_columnIndexOfDiaryDayId)) {
              _tmpKey_4 = null
            } else {
              _tmpKey_4 = _statement.getLong(_columnIndexOfDiaryDayId)
            }
            // The day slot was filled by __fetchRelationshipDiaryDays above; it stays null only if
            // no diary_days row has this id.
            val _tmpDiaryDayCollection: DiaryDay?
            if (_tmpKey_4 != null) {
              _tmpDiaryDayCollection = _collectionDiaryDay.get(_tmpKey_4)
            } else {
              _tmpDiaryDayCollection = null
            }
            _item_1 = BirdWithPhotos(_tmpBird, _tmpPhotoGroupsCollection, _tmpDiaryDayCollection)
            // Birds are added in the order SQLite returns them; there is no ORDER BY in this
            // relation query.
            _tmpRelation_1.add(_item_1)
          }
        }
      }
    } finally {
      _statement.close()
    }
  }

  /**
   * requiredConverters lists no classes because Converters is created directly in this class
   * rather than supplied from outside.
   */
  public companion object {
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
