/*
 * Implements the Room database: it creates the five tables with their keys and indexes, checks on
 * open that an existing file matches the expected schema, and hands out the BirdDao. Room calls
 * the open delegate in a fixed order: createAllTables for a new file or dropAllTables plus
 * createAllTables on destructive fallback, onPreMigrate and the migrations for an upgrade, then
 * onValidateSchema, and onOpen every time. The foreign keys chain diary_days → birds →
 * photo_groups → bird_photos with ON DELETE CASCADE, so deleting a diary day also removes its
 * birds, their groups and their photos. The table list in createAllTables, dropAllTables, the
 * invalidation tracker and clearAllTables must stay in step.
 */
package com.draritro.birdy.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Column
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.TableInfo.ForeignKey
import androidx.room.util.TableInfo.Index
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

/**
 * Concrete AppDatabase that Room instantiates; AppDatabase.getInstance never constructs it
 * directly.
 */
@Suppress(names = ["CAST_NEVER_SUCCEEDS", "ABSTRACT_PROPERTY_WITH_SETTER", "DEPRECATION"])
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Lazy so that one BirdDao_Impl is made on the first birdDao() call and then reused for the life
   * of this database instance.
   */
  private val _birdDao: Lazy<BirdDao> = lazy {
    BirdDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The arguments are the schema version, which must equal the version in the @Database
    // annotation, then the identity hash stored in room_master_table and a legacy hash that Room
    // also accepts. If the hash on file differs and no migration applies, Room treats the schema
    // as changed.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(9, "ba9e036a9a9c2f43738e2a323392949a",
        "f06d2169b538139f02b8a10b686fa057") {
      // Runs only on a database with no tables yet, or after dropAllTables. Any column or index
      // added here must also be added to onValidateSchema and, for existing installs, to a
      // migration in AppDatabase.
      public override fun createAllTables(connection: SQLiteConnection) {
        // dayKey has a unique index, so a second row with the same dayKey fails to insert.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `diary_days` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `dayKey` TEXT NOT NULL, `dayStart` INTEGER NOT NULL, `latitude` REAL, `longitude` REAL, `locationName` TEXT, `locationSourceRecordId` INTEGER)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_diary_days_dayKey` ON `diary_days` (`dayKey`)")
        // diaryDayId is nullable, so a bird may belong to no diary day; when it does, deleting
        // that day deletes the bird.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `birds` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `speciesId` INTEGER, `speciesName` TEXT NOT NULL, `chineseName` TEXT, `latinName` TEXT, `editedName` TEXT, `confidence` REAL, `identificationSource` TEXT, `coverPhotoIdentifier` TEXT, `speciesCategory` TEXT NOT NULL, `isManuallyEdited` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `photoDate` INTEGER NOT NULL, `latitude` REAL, `longitude` REAL, `recordState` TEXT NOT NULL, `diaryDayId` INTEGER, `locationNameOverride` TEXT, FOREIGN KEY(`diaryDayId`) REFERENCES `diary_days`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_birds_diaryDayId` ON `birds` (`diaryDayId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_birds_photoDate` ON `birds` (`photoDate`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_birds_recordState_photoDate` ON `birds` (`recordState`, `photoDate`)")
        // Deleting a bird deletes its photo groups, and through bird_photos' own cascade, every
        // photo in them.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `photo_groups` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `birdId` INTEGER NOT NULL, `sortIndex` INTEGER NOT NULL, `mediaType` TEXT NOT NULL, `textContent` TEXT, FOREIGN KEY(`birdId`) REFERENCES `birds`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_photo_groups_birdId` ON `photo_groups` (`birdId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `bird_photos` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `photoGroupId` INTEGER NOT NULL, `assetIdentifier` TEXT NOT NULL, `mimeType` TEXT NOT NULL, `contentHash` TEXT, `capturedAt` INTEGER, `latitude` REAL, `longitude` REAL, `mediaType` TEXT NOT NULL, `duration` REAL, `localVideoFilename` TEXT, `sortIndex` INTEGER NOT NULL, FOREIGN KEY(`photoGroupId`) REFERENCES `photo_groups`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_bird_photos_photoGroupId` ON `bird_photos` (`photoGroupId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_bird_photos_contentHash` ON `bird_photos` (`contentHash`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `species_guide_covers` (`speciesKey` TEXT NOT NULL, `assetIdentifier` TEXT NOT NULL, PRIMARY KEY(`speciesKey`))")
        // room_master_table keeps the identity hash; Room reads it on later opens to decide
        // whether the schema on file matches this code.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps exactly one row, so recreating tables overwrites the old hash
        // instead of failing on the primary key.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ba9e036a9a9c2f43738e2a323392949a')")
      }

      // Used for destructive fallback; it drops the five entity tables but leaves
      // room_master_table, whose hash createAllTables then replaces.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `diary_days`")
        connection.execSQL("DROP TABLE IF EXISTS `birds`")
        connection.execSQL("DROP TABLE IF EXISTS `photo_groups`")
        connection.execSQL("DROP TABLE IF EXISTS `bird_photos`")
        connection.execSQL("DROP TABLE IF EXISTS `species_guide_covers`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Runs on every open, after creation, migration and validation.
      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Sets up change tracking on this connection so queries observing these tables are told
        // when rows change.
        internalInitInvalidationTracker(connection)
      }

      // Removes FTS sync triggers before any migration statement runs, so the migrations in
      // AppDatabase see tables without them.
      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsDiaryDays: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDiaryDays.put("id", Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDiaryDays.put("dayKey", Column("dayKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDiaryDays.put("dayStart", Column("dayStart", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDiaryDays.put("latitude", Column("latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDiaryDays.put("longitude", Column("longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDiaryDays.put("locationName", Column("locationName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDiaryDays.put("locationSourceRecordId", Column("locationSourceRecordId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDiaryDays: MutableSet<ForeignKey> = mutableSetOf()
        val _indicesDiaryDays: MutableSet<Index> = mutableSetOf()
        // Index arguments are name, unique flag, columns and sort orders; the name must match the
        // one created on the file, not only the columns.
        _indicesDiaryDays.add(Index("index_diary_days_dayKey", true, listOf("dayKey"), listOf("ASC")))
        val _infoDiaryDays: TableInfo = TableInfo("diary_days", _columnsDiaryDays, _foreignKeysDiaryDays,
            _indicesDiaryDays)
        val _existingDiaryDays: TableInfo = read(connection, "diary_days")
        // A mismatch here, after a migration, makes Room stop opening the database rather than run
        // on an unexpected schema.
        if (!_infoDiaryDays.equals(_existingDiaryDays)) {
          return ValidationResult(false, """
              |diary_days(com.draritro.birdy.model.DiaryDay).
              | Expected:
              |""".trimMargin() + _infoDiaryDays + """

              | Found:
              |""".trimMargin() + _existingDiaryDays)
        }
        val _columnsBirds: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsBirds.put("id", Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // speciesId is nullable because MIGRATION_7_8 adds it with ALTER TABLE and no NOT NULL; a
        // not-null flag here would fail validation on every upgraded file.
        _columnsBirds.put("speciesId", Column("speciesId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBirds.put("speciesName", Column("speciesName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBirds.put("chineseName", Column("chineseName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBirds.put("latinName", Column("latinName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBirds.put("editedName", Column("editedName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBirds.put("confidence", Column("confidence", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBirds.put("identificationSource", Column("identificationSource", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBirds.put("coverPhotoIdentifier", Column("coverPhotoIdentifier", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBirds.put("speciesCategory", Column("speciesCategory", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBirds.put("isManuallyEdited", Column("isManuallyEdited", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBirds.put("createdAt", Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBirds.put("photoDate", Column("photoDate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBirds.put("latitude", Column("latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBirds.put("longitude", Column("longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBirds.put("recordState", Column("recordState", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBirds.put("diaryDayId", Column("diaryDayId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Nullable to match the plain TEXT column that MIGRATION_8_9 adds.
        _columnsBirds.put("locationNameOverride", Column("locationNameOverride", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBirds: MutableSet<ForeignKey> = mutableSetOf()
        // ForeignKey arguments are the referenced table, ON DELETE action, ON UPDATE action, local
        // columns and referenced columns.
        _foreignKeysBirds.add(ForeignKey("diary_days", "CASCADE", "NO ACTION", listOf("diaryDayId"),
            listOf("id")))
        val _indicesBirds: MutableSet<Index> = mutableSetOf()
        _indicesBirds.add(Index("index_birds_diaryDayId", false, listOf("diaryDayId"), listOf("ASC")))
        _indicesBirds.add(Index("index_birds_photoDate", false, listOf("photoDate"), listOf("ASC")))
        // The index names in this set must match those MIGRATION_6_7 creates, or files upgraded
        // from version 6 fail validation.
        _indicesBirds.add(Index("index_birds_recordState_photoDate", false, listOf("recordState", "photoDate"), listOf("ASC", "ASC")))
        val _infoBirds: TableInfo = TableInfo("birds", _columnsBirds, _foreignKeysBirds, _indicesBirds)
        val _existingBirds: TableInfo = read(connection, "birds")
        if (!_infoBirds.equals(_existingBirds)) {
          return ValidationResult(false, """
              |birds(com.draritro.birdy.model.Bird).
              | Expected:
              |""".trimMargin() + _infoBirds + """

              | Found:
              |""".trimMargin() + _existingBirds)
        }
        val _columnsPhotoGroups: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPhotoGroups.put("id", Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoGroups.put("birdId", Column("birdId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoGroups.put("sortIndex", Column("sortIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoGroups.put("mediaType", Column("mediaType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoGroups.put("textContent", Column("textContent", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPhotoGroups: MutableSet<ForeignKey> = mutableSetOf()
        _foreignKeysPhotoGroups.add(ForeignKey("birds", "CASCADE", "NO ACTION", listOf("birdId"),
            listOf("id")))
        val _indicesPhotoGroups: MutableSet<Index> = mutableSetOf()
        _indicesPhotoGroups.add(Index("index_photo_groups_birdId", false, listOf("birdId"),
            listOf("ASC")))
        val _infoPhotoGroups: TableInfo = TableInfo("photo_groups", _columnsPhotoGroups,
            _foreignKeysPhotoGroups, _indicesPhotoGroups)
        val _existingPhotoGroups: TableInfo = read(connection, "photo_groups")
        if (!_infoPhotoGroups.equals(_existingPhotoGroups)) {
          return ValidationResult(false, """
              |photo_groups(com.draritro.birdy.model.PhotoGroup).
              | Expected:
              |""".trimMargin() + _infoPhotoGroups + """

              | Found:
              |""".trimMargin() + _existingPhotoGroups)
        }
        val _columnsBirdPhotos: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsBirdPhotos.put("id", Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBirdPhotos.put("photoGroupId", Column("photoGroupId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBirdPhotos.put("assetIdentifier", Column("assetIdentifier", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBirdPhotos.put("mimeType", Column("mimeType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBirdPhotos.put("contentHash", Column("contentHash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBirdPhotos.put("capturedAt", Column("capturedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBirdPhotos.put("latitude", Column("latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBirdPhotos.put("longitude", Column("longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBirdPhotos.put("mediaType", Column("mediaType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBirdPhotos.put("duration", Column("duration", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBirdPhotos.put("localVideoFilename", Column("localVideoFilename", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBirdPhotos.put("sortIndex", Column("sortIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBirdPhotos: MutableSet<ForeignKey> = mutableSetOf()
        _foreignKeysBirdPhotos.add(ForeignKey("photo_groups", "CASCADE", "NO ACTION",
            listOf("photoGroupId"), listOf("id")))
        val _indicesBirdPhotos: MutableSet<Index> = mutableSetOf()
        _indicesBirdPhotos.add(Index("index_bird_photos_photoGroupId", false, listOf("photoGroupId"),
            listOf("ASC")))
        // Matches index_bird_photos_contentHash from MIGRATION_6_7.
        _indicesBirdPhotos.add(Index("index_bird_photos_contentHash", false, listOf("contentHash"),
            listOf("ASC")))
        val _infoBirdPhotos: TableInfo = TableInfo("bird_photos", _columnsBirdPhotos, _foreignKeysBirdPhotos,
            _indicesBirdPhotos)
        val _existingBirdPhotos: TableInfo = read(connection, "bird_photos")
        if (!_infoBirdPhotos.equals(_existingBirdPhotos)) {
          return ValidationResult(false, """
              |bird_photos(com.draritro.birdy.model.BirdPhoto).
              | Expected:
              |""".trimMargin() + _infoBirdPhotos + """

              | Found:
              |""".trimMargin() + _existingBirdPhotos)
        }
        val _columnsSpeciesGuideCovers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Primary key position 1 makes speciesKey the table's single-column key, so there is at
        // most one cover row per key.
        _columnsSpeciesGuideCovers.put("speciesKey", Column("speciesKey", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSpeciesGuideCovers.put("assetIdentifier", Column("assetIdentifier", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSpeciesGuideCovers: MutableSet<ForeignKey> = mutableSetOf()
        val _indicesSpeciesGuideCovers: MutableSet<Index> = mutableSetOf()
        val _infoSpeciesGuideCovers: TableInfo = TableInfo("species_guide_covers",
            _columnsSpeciesGuideCovers, _foreignKeysSpeciesGuideCovers, _indicesSpeciesGuideCovers)
        val _existingSpeciesGuideCovers: TableInfo = read(connection, "species_guide_covers")
        if (!_infoSpeciesGuideCovers.equals(_existingSpeciesGuideCovers)) {
          return ValidationResult(false, """
              |species_guide_covers(com.draritro.birdy.model.SpeciesGuideCover).
              | Expected:
              |""".trimMargin() + _infoSpeciesGuideCovers + """

              | Found:
              |""".trimMargin() + _existingSpeciesGuideCovers)
        }
        // Reached only when all five tables match; Room then continues to onOpen.
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Empty shadow-table and view maps because this schema declares no FTS tables or views; the five
   * table names are the ones observers can watch for changes.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "diary_days", "birds",
        "photo_groups", "bird_photos", "species_guide_covers")
  }

  /**
   * Deletes all rows from the five tables; the true flag tells Room these tables use foreign keys,
   * as declared in createAllTables.
   */
  public override fun clearAllTables() {
    super.performClear(true, "diary_days", "birds", "photo_groups", "bird_photos",
        "species_guide_covers")
  }

  /**
   * Maps each DAO to the converter classes its implementation lists as required, so Room can check
   * that they were provided when the database is built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(BirdDao::class, BirdDao_Impl.requiredConverters)
    return _typeConvertersMap
  }

  /**
   * Empty because no auto-migration specs exist; every version step comes from the manual
   * migrations registered in AppDatabase.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns no migrations, so upgrades rely only on MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9
   * and the destructive fallback.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the same lazily built BirdDao_Impl on every call.
   */
  public override fun birdDao(): BirdDao = _birdDao.value
}
