/*
 * Holds the app's single Room database of bird records, photo groups, photos, diary days and
 * species guide covers, and the manual schema migrations between versions 6 and 9. getInstance
 * builds the database at most once per process and caches it. The three Migration objects are
 * chained by Room to walk an old file up to version 9, step by step. A file older than version 6,
 * or any gap in the chain, drops every table and starts from an empty schema.
 */
package com.draritro.birdy.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.draritro.birdy.model.Bird
import com.draritro.birdy.model.BirdPhoto
import com.draritro.birdy.model.DiaryDay
import com.draritro.birdy.model.PhotoGroup
import com.draritro.birdy.model.SpeciesGuideCover

/**
 * 鸟类数据库。
 */
@Database(
    entities = [Bird::class, PhotoGroup::class, BirdPhoto::class, DiaryDay::class, SpeciesGuideCover::class],
    version = 9,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {

    abstract fun birdDao(): BirdDao

    companion object {
        /**
         * Volatile so that a thread reading INSTANCE outside the lock sees an instance another
         * thread finished building.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /** v7 → v8：新增 speciesId 列，并按物种名重新计算 recordState。 */
        val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `birds` ADD COLUMN `speciesId` INTEGER")
                // Rewrites every row: a name that is blank after trimming, or one of the listed
                // placeholder names, becomes DRAFT, and all others become COMPLETE. For example, '
                // ' trims to '' and gives DRAFT, while 'Sparrow' gives COMPLETE.
                db.execSQL(
                    "UPDATE `birds` SET `recordState` = CASE WHEN TRIM(`speciesName`) = '' " +
                        "OR `speciesName` IN ('__birdy_draft__', '__pending__', '__failed__', '__unidentified__', 'Unidentified') " +
                        "THEN 'DRAFT' ELSE 'COMPLETE' END"
                )
            }
        }

        /** v6 → v7 的显式迁移：为 photoDate、recordState + photoDate 与 contentHash 建立普通索引。 */
        val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_birds_photoDate` ON `birds` (`photoDate`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_birds_recordState_photoDate` ON `birds` (`recordState`, `photoDate`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_bird_photos_contentHash` ON `bird_photos` (`contentHash`)")
            }
        }

        /**
         * v8 → v9: adds two nullable text columns; existing rows get NULL in both.
         */
        val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `diary_days` ADD COLUMN `locationName` TEXT")
                db.execSQL("ALTER TABLE `birds` ADD COLUMN `locationNameOverride` TEXT")
            }
        }

        fun getInstance(context: Context): AppDatabase {
            // Double-checked locking: the fast path skips the lock once built, and the second null
            // check inside the lock stops two racing callers from building two databases.
            return INSTANCE ?: synchronized(this) {
                // The application context keeps the cached database from holding an Activity. A
                // version with no migration path to 9 falls back to dropping all tables, losing
                // stored records.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "birdy.db"
                )
                .addMigrations(MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9)
                .fallbackToDestructiveMigration(dropAllTables = true)
                .build()
                .also { INSTANCE = it }
            }
        }
    }
}
