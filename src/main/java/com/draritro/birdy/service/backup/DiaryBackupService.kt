/*
 * Exports the bird diary to a zip archive and restores it from one. createArchive reads records,
 * diary days and species covers from the repository, streams every referenced image and video into
 * the zip while hashing it with SHA-256, and writes a JSON manifest last that holds the data and a
 * checksum row for each file. Restoring has two stages. prepareRestore copies the chosen document
 * into the cache and validates its entries, manifest and every checksum into a ParsedDiaryBackup.
 * restorePrepared then extracts media into a staging directory under fresh names, moves it into
 * place, replaces the database contents and deletes the old media. Each prepared restore owns its
 * cached copy, so it must end in restorePrepared or discardPreparedRestore; restoreFrom chains
 * both stages.
 */
package com.draritro.birdy.service.backup

import android.content.Context
import android.net.Uri
import com.draritro.birdy.data.repository.BirdRepository
import com.draritro.birdy.model.Bird
import com.draritro.birdy.model.BirdPhoto
import com.draritro.birdy.model.BirdWithPhotos
import com.draritro.birdy.model.DiaryDay
import com.draritro.birdy.model.DiaryRestoreSnapshot
import com.draritro.birdy.model.PhotoGroup
import com.draritro.birdy.model.PhotoGroupWithPhotos
import com.draritro.birdy.model.SpeciesGuideCover
import com.draritro.birdy.model.speciesIdentityKey
import com.draritro.birdy.service.photo.PhotoImportService
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import kotlin.coroutines.coroutineContext

/**
 * photoFile and videoFile map a media identifier or video filename to its on-disk file, and are
 * used both to read media during export and to place it during restore. newIdentifier supplies
 * names for restored media and for the staging directory; by default it returns a random UUID
 * string.
 */
class DiaryBackupService(
    private val context: Context,
    private val repository: BirdRepository,
    private val photoFile: (String) -> File = ImageFileReference(PhotoImportService(context)),
    private val videoFile: (String) -> File = VideoFileReference(PhotoImportService(context)),
    private val newIdentifier: () -> String = { UUID.randomUUID().toString() },
) {
    // Returns a temp archive in cacheDir that the caller owns, for example to pass to copyTo.
    // onProgress is called once with zero completed files before any copying, then once after each
    // file is added.
    suspend fun createArchive(
        onProgress: suspend (DiaryBackupProgress) -> Unit = {},
    ): DiaryBackupArchive = withContext(Dispatchers.IO) {
        val birds = repository.fetchAll()
        val records = repository.fetchDiaryDays()
        // Several fetched rows can carry the same diary day, so days are reduced to one per id
        // before they are written to the manifest.
        val days = records.map { it.diaryDay }.distinctBy { it.id }
        val covers = repository.fetchSpeciesGuideCovers()
        // Every stored cover identifier must pass the filename check, even one that is replaced
        // below; a single bad value fails the export before the archive is created.
        covers.values.forEach { requireSafeFilename(it) }
        val photos = birds.flatMap { it.photoGroups }.flatMap { it.photos }
        val sourceIds = photos.map { it.assetIdentifier }.toSet()
        // A cover is kept if it names an asset of some photo row and that file exists. Otherwise
        // the first existing photo of the first record with the same species key is used. For
        // example, if cover "a" has no file and the matching record's photos are "b" (missing)
        // then "c" (present), the cover becomes "c". A species with neither is dropped.
        val cleanedCovers = covers.mapNotNull { (key, id) ->
            val validId = id.takeIf { it in sourceIds && photoFile(it).isFile }
                ?: birds.firstOrNull { it.bird.speciesIdentityKey == key }?.photoGroups?.flatMap { it.photos }?.map { it.assetIdentifier }?.firstOrNull { it in sourceIds && photoFile(it).isFile }
            if (validId == null) return@mapNotNull null
            key to validId
        }.toMap()
        // Only covers whose choice changed are written back, so the repository agrees with the
        // archive. Dropped covers are not removed from the repository.
        for ((key, id) in cleanedCovers) if (id != covers[key]) repository.setSpeciesGuideCover(key, id)
        // The images to store are every photo asset, every surviving cover and every record cover
        // identifier, deduplicated so a file referenced several times is stored once. Record cover
        // identifiers are not checked here, so a missing one fails the export in the loop below.
        val photoAssetIds = (photos.map { it.assetIdentifier } + cleanedCovers.values + birds.mapNotNull { b -> b.bird.coverPhotoIdentifier }).distinct()
        val originalAssetIds = photos.mapNotNull { it.localVideoFilename }.distinct()
        // Images are stored as Photos/<identifier>.media and videos as Videos/<filename>; these
        // are the only two path shapes that isSafeArchivePath and parseManifest accept on restore.
        val sources = photoAssetIds.map { BackupSource("Photos/$it.media", photoFile(it)) } + originalAssetIds.map { BackupSource("Videos/$it", videoFile(it)) }
        // The summary counts photo rows rather than stored files: two rows that share one asset
        // count as two.
        val summary = DiaryBackupSummary(birds.size, photos.size)
        onProgress(DiaryBackupProgress(0, sources.size, birds.size))
        val archive = File.createTempFile(exportFilenamePrefix(), DiaryBackupArchive.EXTENSION, context.cacheDir)
        try {
            ZipOutputStream(archive.outputStream().buffered()).use { output ->
                output.setLevel(Deflater.NO_COMPRESSION)
                // The integrity rows come back in the same order as sources. Cancellation is
                // checked before each file, and a single missing file aborts the whole export.
                val integrity = sources.mapIndexed { index, source ->
                    coroutineContext.ensureActive()
                    // Only the part after the folder is checked; for an image that is
                    // "<identifier>.media".
                    requireSafeFilename(source.path.substringAfter('/'))
                    if (!source.file.isFile) throw InvalidDiaryBackupException("Missing original media")
                    addFile(output, source).also {
                        onProgress(DiaryBackupProgress(index + 1, sources.size, birds.size))
                    }
                }
                // The manifest must come after the media because it embeds the checksums and sizes
                // computed while the media was written.
                output.putNextEntry(ZipEntry(MANIFEST_NAME))
                output.write(makeManifest(birds, days, cleanedCovers, integrity).toString(2).toByteArray(Charsets.UTF_8))
                output.closeEntry()
            }
            // On any failure, cancellation included, the partial archive is deleted before the
            // error propagates, so no half-written file stays in the cache.
            DiaryBackupArchive(archive, summary)
        } catch (error: Throwable) {
            archive.delete(); throw error
        }
    }

    // Copies the archive file into the destination document and returns the number of bytes
    // copied. The archive itself is left in place. A null output stream fails through checkNotNull
    // with an IllegalStateException.
    suspend fun copyTo(archive: DiaryBackupArchive, destination: Uri): Long = withContext(Dispatchers.IO) {
        checkNotNull(context.contentResolver.openOutputStream(destination, "")) {
            "Unable to open backup destination"
        }.use { output ->
            FileInputStream(archive.file).use { input -> input.copyTo(output) }
        }
    }

    // Pairs a zip entry path with the local file whose bytes go into that entry.
    private data class BackupSource(val path: String, val file: File)

    // Runs the whole copy and the full validation, checksums included, before returning. If
    // validation fails, the cached copy is deleted; on success it belongs to the returned
    // PreparedDiaryRestore.
    suspend fun prepareRestore(
        uri: Uri,
        onProgress: suspend (DiaryBackupRestoreProgress) -> Unit = {},
    ): PreparedDiaryRestore {
        return withContext(Dispatchers.IO) {
            val archive = copyDocumentToCache(uri, onProgress)
            try {
                val parsed = validateArchive(archive, onProgress)
                PreparedDiaryRestore(
                    summary = parsed.summary,
                    archiveFile = archive,
                    parsed = parsed,
                    deleteArchiveWhenFinished = true,
                )
            } catch (throwable: Throwable) {
                archive.delete()
                throw throwable
            }
        }
    }

    // Deletes the cached archive only when the prepared restore owns it. Calling it twice does no
    // harm, because deleting a file that is already gone just returns false.
    fun discardPreparedRestore(prepared: PreparedDiaryRestore) {
        if (prepared.deleteArchiveWhenFinished) {
            prepared.archiveFile.delete()
        }
    }

    // The prepared archive is discarded whether the restore succeeds or throws, so a
    // PreparedDiaryRestore can be restored only once.
    suspend fun restorePrepared(
        prepared: PreparedDiaryRestore,
        onProgress: suspend (DiaryBackupRestoreProgress) -> Unit = {},
    ): DiaryBackupSummary {
        val summary = try {
            restoreParsed(
                archive = prepared.archiveFile,
                parsed = prepared.parsed,
                onProgress = onProgress,
            )
        } catch (throwable: Throwable) {
            discardPreparedRestore(prepared)
            throw throwable
        }
        discardPreparedRestore(prepared)
        return summary
    }

    // The archive is copied and fully validated just to read its summary, and is removed again
    // afterwards.
    suspend fun inspectArchive(uri: Uri): DiaryBackupSummary {
        val preparedRestore = prepareRestore(uri)
        return try {
            preparedRestore.summary
        } finally {
            discardPreparedRestore(preparedRestore)
        }
    }

    // The same onProgress receives every phase in order: COPYING and VALIDATING from
    // prepareRestore, then EXTRACTING and COMMITTING from the restore itself.
    suspend fun restoreFrom(
        uri: Uri,
        onProgress: suspend (DiaryBackupRestoreProgress) -> Unit = {},
    ): DiaryBackupSummary {
        val preparedRestore = prepareRestore(uri, onProgress)
        return restorePrepared(
            prepared = preparedRestore,
            onProgress = onProgress,
        )
    }

    // The internal File variants work directly on the given file and never delete it.
    internal suspend fun inspectArchive(file: File): DiaryBackupSummary = validateArchive(file).summary

    internal suspend fun restoreArchive(
        file: File,
        onProgress: suspend (DiaryBackupRestoreProgress) -> Unit = {},
    ): DiaryBackupSummary = withContext(Dispatchers.IO) {
        val parsed = validateArchive(file, onProgress)
        restoreParsed(file, parsed, onProgress)
    }

    // Fails before the database changes if any file is missing, any checksum differs or any name
    // collides. Once the commit has happened, promoted media is kept even if a later step throws.
    private suspend fun restoreParsed(
        archive: File,
        parsed: ParsedDiaryBackup,
        onProgress: suspend (DiaryBackupRestoreProgress) -> Unit,
    ): DiaryBackupSummary = withContext(Dispatchers.IO) {
        // Every image and video gets a freshly drawn name, so restored files never overwrite
        // existing ones, and old and new media exist side by side until the commit.
        val photoIdentifiers = allocateImageIdentifiers(parsed.imageIdentifiers)
        val videoFilenames = allocateVideoFilenames(parsed.videoFilenames)
        val totalFiles = photoIdentifiers.size + videoFilenames.size
        var completedFiles = 0L
        onProgress(DiaryBackupRestoreProgress(DiaryBackupRestorePhase.EXTRACTING, 0, totalFiles.toLong()))
        // Media is verified into a staging directory first and only moved into place afterwards.
        val staging = File(context.filesDir, "BirdyRestoreStaging/${newIdentifier()}")
        staging.mkdirs()
        val publishedImages = mutableListOf<String>()
        val publishedVideos = mutableListOf<String>()
        // Tells the cleanup path whether the database already points at the promoted files.
        var committed = false
        try {
            ZipFile(archive).use { zip ->
                for ((sourceIdentifier, targetIdentifier) in photoIdentifiers) {
                    coroutineContext.ensureActive()
                    // The checksums are checked again while extracting, so a change to the cached
                    // archive after validation still fails the restore. getValue cannot miss here,
                    // because validation required an integrity row for every referenced path.
                    val entry = zip.getEntry("Photos/$sourceIdentifier.media") ?: throw InvalidDiaryBackupException("Backup media is incomplete")
                    extractVerified(zip, entry, parsed.integrity.getValue(entry.name), File(staging, "Photos/$targetIdentifier.media"))
                    completedFiles += 1
                    onProgress(DiaryBackupRestoreProgress(DiaryBackupRestorePhase.EXTRACTING, completedFiles, totalFiles.toLong()))
                }
                for ((sourceFilename, targetFilename) in videoFilenames) {
                    coroutineContext.ensureActive()
                    val entry = zip.getEntry("Videos/$sourceFilename") ?: throw InvalidDiaryBackupException("Backup media is incomplete")
                    extractVerified(zip, entry, parsed.integrity.getValue(entry.name), File(staging, "Videos/$targetFilename"))
                    completedFiles += 1
                    onProgress(DiaryBackupRestoreProgress(DiaryBackupRestorePhase.EXTRACTING, completedFiles, totalFiles.toLong()))
                }
            }
            // Files are promoted only after every one has been extracted and verified. Each name
            // is recorded right after it is moved, so cleanup can remove exactly the files already
            // published.
            for (identifier in photoIdentifiers.values) {
                coroutineContext.ensureActive()
                promote(File(staging, "Photos/$identifier.media"), photoFile(identifier))
                publishedImages += identifier
            }
            for (filename in videoFilenames.values) {
                coroutineContext.ensureActive()
                promote(File(staging, "Videos/$filename"), videoFile(filename))
                publishedVideos += filename
            }
            // The old media references are collected before replaceAllForRestore, because after it
            // the repository returns the restored data.
            val oldRecords = repository.fetchAll()
            val oldPhotoIdentifiers = oldRecords.flatMap { it.photoGroups }.flatMap { it.photos }.map { it.assetIdentifier }
            val oldCovers = repository.fetchSpeciesGuideCovers().values
            val oldMediaIdentifiers = (oldPhotoIdentifiers + oldCovers + oldRecords.mapNotNull { it.bird.coverPhotoIdentifier }).toSet()
            val oldVideoFilenames = oldRecords.flatMap { it.photoGroups }.flatMap { it.photos }.mapNotNull { it.localVideoFilename }.toSet()
            // Last cancellation point before the commit; cancelling later cannot undo the database
            // replacement.
            coroutineContext.ensureActive()
            onProgress(DiaryBackupRestoreProgress(DiaryBackupRestorePhase.COMMITTING, 0, 1L))
            // remapSnapshot swaps every media reference for its newly allocated name, so the
            // restored rows point at the promoted files.
            repository.replaceAllForRestore(remapSnapshot(parsed.snapshot, photoIdentifiers, videoFilenames))
            committed = true
            onProgress(DiaryBackupRestoreProgress(DiaryBackupRestorePhase.COMMITTING, 1L, 1L))
            // Runs even if the caller is cancelled after the commit, so the previous media files
            // are not left orphaned.
            withContext(NonCancellable) {
                deleteStaleMedia(oldMediaIdentifiers, photoIdentifiers, oldVideoFilenames, videoFilenames, staging)
            }
            parsed.summary
        } catch (throwable: Throwable) {
            // Cancellation is a common way to reach this point, so cleanup runs NonCancellable to
            // make sure it finishes.
            withContext(NonCancellable) {
                cleanupPromotedMedia(committed, publishedImages, publishedVideos, staging)
            }
            throw throwable
        }
    }

    // Returns whether the staging directory was fully removed.
    private fun cleanupPromotedMedia(
        databaseCommitted: Boolean,
        promotedImages: List<String>,
        promotedVideos: List<String>,
        stagingRoot: File,
    ): Boolean {
        // Promoted media files are removed only when the database commit did not happen.
        if (!databaseCommitted) {
            promotedImages.forEach { photoFile(it).delete() }
            promotedVideos.forEach { videoFile(it).delete() }
        }
        // The staging directory is removed in both cases, together with any extracted files that
        // were never promoted.
        return stagingRoot.deleteRecursively()
    }

    // Returns whether the staging directory was fully removed.
    private fun deleteStaleMedia(
        previousImages: Set<String>,
        imageMap: Map<String, String>,
        previousVideos: Set<String>,
        videoMap: Map<String, String>,
        stagingRoot: File,
    ): Boolean {
        // Delete each previous media file that the restored maps no longer reference,
        // then remove the staging directory.
        val staleImages = previousImages - imageMap.values.toSet()
        // The new names were drawn so that no file of that name existed, so this removes every
        // previous identifier in practice; for example, previous {a, b} minus new {x, y} deletes
        // both a and b.
        staleImages.forEach { photoFile(it).delete() }
        val staleVideos = previousVideos - videoMap.values.toSet()
        staleVideos.forEach { videoFile(it).delete() }
        return stagingRoot.deleteRecursively()
    }

    // Leftover import copies from earlier runs are deleted first, so at most the newly created
    // copy stays in the cache.
    private suspend fun copyDocumentToCache(
        uri: Uri,
        onProgress: suspend (DiaryBackupRestoreProgress) -> Unit,
    ): File {
        context.cacheDir.listFiles().orEmpty().filter {
            it.isFile && it.name.startsWith(IMPORT_ARCHIVE_PREFIX) && it.name.endsWith(IMPORT_ARCHIVE_SUFFIX)
        }.forEach { it.delete() }
        val archive = File.createTempFile(IMPORT_ARCHIVE_PREFIX, IMPORT_ARCHIVE_SUFFIX, context.cacheDir)
        try {
            // The declared length is used only for progress. An unknown length (negative) or a
            // missing descriptor gives null, and the final report then falls back to the bytes
            // actually copied.
            val declaredLength = context.contentResolver.openAssetFileDescriptor(uri, "")?.use { descriptor ->
                descriptor.length.takeIf { it >= 0L }
            }
            var copied = 0L
            var lastReportedBytes = 0L
            onProgress(DiaryBackupRestoreProgress(DiaryBackupRestorePhase.COPYING, 0, declaredLength))
            context.contentResolver.openInputStream(uri)?.use { input ->
                archive.outputStream().use { output ->
                    val buffer = ByteArray(COPY_BUFFER_BYTES)
                    while (true) {
                        coroutineContext.ensureActive()
                        val bytesRead = input.read(buffer)
                        if (bytesRead < 0) break
                        if (bytesRead == 0) continue
                        copied += bytesRead
                        // The limit is enforced on bytes actually read, not on the declared
                        // length, so a document that reports a small size cannot get past it.
                        // Going over throws, and the catch below deletes the partial copy.
                        if (copied > MAX_ARCHIVE_BYTES) throw InvalidDiaryBackupException("Backup is too large")
                        output.write(buffer, 0, bytesRead)
                        // Progress is reported at most once per 8 MiB copied. A 20 MiB document
                        // reports 0, then 8 and 16 MiB, then 20 MiB in the final report.
                        if (copied - lastReportedBytes >= COPY_PROGRESS_INTERVAL_BYTES) {
                            lastReportedBytes = copied
                            onProgress(DiaryBackupRestoreProgress(DiaryBackupRestorePhase.COPYING, copied, declaredLength))
                        }
                    }
                    onProgress(DiaryBackupRestoreProgress(DiaryBackupRestorePhase.COPYING, copied, declaredLength ?: copied))
                }
            } ?: throw InvalidDiaryBackupException("Unable to open backup")
            return archive
        } catch (throwable: Throwable) {
            archive.delete()
            throw throwable
        }
    }

    // A missing path and an oversized file both fail with the same "too large" message before the
    // zip is opened.
    private suspend fun validateArchive(
        archive: File,
        onProgress: suspend (DiaryBackupRestoreProgress) -> Unit = {},
    ): ParsedDiaryBackup {
        if (!archive.isFile || archive.length() > MAX_ARCHIVE_BYTES) throw InvalidDiaryBackupException("Backup is too large")
        // Backup errors and cancellation pass through unchanged. Any other failure, such as a zip
        // read error, malformed JSON, a missing manifest key, a dangling id or an arithmetic
        // overflow, becomes one "Malformed Birdy backup" error.
        return try {
            ZipFile(archive).use { zip -> validateZip(zip, onProgress) }
        } catch (throwable: InvalidDiaryBackupException) {
            throw throwable
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Throwable) {
            throw InvalidDiaryBackupException("Malformed Birdy backup")
        }
    }

    private suspend fun validateZip(
        zip: ZipFile,
        onProgress: suspend (DiaryBackupRestoreProgress) -> Unit,
    ): ParsedDiaryBackup {
        val entries = zip.entries().toList()
        // Entry names must be unique, and there may be at most MAX_ENTRY_COUNT of them.
        if (entries.size > MAX_ENTRY_COUNT || entries.map { it.name }.toSet().size != entries.size) {
            throw InvalidDiaryBackupException("Invalid backup entries")
        }
        // Only the manifest and flat Photos/<name> or Videos/<name> files are allowed, so no entry
        // can hold a directory or a nested or relative path.
        entries.forEach { entry ->
            if (entry.isDirectory || !isSafeArchivePath(entry.name)) throw InvalidDiaryBackupException("Unsafe backup path")
        }
        val manifestEntry = zip.getEntry(MANIFEST_NAME) ?: throw InvalidDiaryBackupException("Missing backup manifest")
        // The size declared in the zip must be between 1 byte and 16 MiB; an unknown size of -1
        // fails. The read below enforces the same cap again, because the declared size is not
        // trusted.
        if (manifestEntry.size !in 1..MAX_MANIFEST_BYTES) throw InvalidDiaryBackupException("Invalid backup manifest")
        val manifestText = zip.getInputStream(manifestEntry).use {
            readBounded(it, MAX_MANIFEST_BYTES, "Invalid backup manifest")
        }
        val manifest = JSONObject(manifestText)
        val version = manifest.optInt("formatVersion", -1)
        // Archives with format versions 2 through FORMAT_VERSION are accepted, and only with the
        // matching schema string.
        if (manifest.optString("schema") != SCHEMA || version !in 2..FORMAT_VERSION) {
            throw InvalidDiaryBackupException("Unsupported backup version")
        }
        val parsed = parseManifest(manifest)
        // The zip must hold exactly the manifest plus the files listed in the integrity rows: an
        // extra entry fails as surely as a missing one.
        val expectedEntries = parsed.integrity.keys + MANIFEST_NAME
        if (entries.map { it.name }.toSet() != expectedEntries) throw InvalidDiaryBackupException("Backup media does not match its manifest")
        var totalMediaBytes = 0L
        onProgress(
            DiaryBackupRestoreProgress(
                phase = DiaryBackupRestorePhase.VALIDATING,
                completedBytes = 0L,
                totalBytes = parsed.integrity.size.toLong(),
            )
        )
        // Progress here counts files, not bytes: with three media files it reports 0/3, 1/3, 2/3
        // and 3/3.
        parsed.integrity.values.forEachIndexed { index, expected ->
            coroutineContext.ensureActive()
            val entry = zip.getEntry(expected.path) ?: throw InvalidDiaryBackupException("Backup media is incomplete")
            // The size in the zip directory must equal the manifest's and fit within 2 GiB.
            // Math.addExact throws on overflow, and validateArchive turns that into a
            // malformed-backup error.
            if (entry.size != expected.size || entry.size !in 0..MAX_SINGLE_MEDIA_BYTES) throw InvalidDiaryBackupException("Backup media size is invalid")
            totalMediaBytes = Math.addExact(totalMediaBytes, entry.size)
            if (totalMediaBytes > MAX_TOTAL_MEDIA_BYTES) throw InvalidDiaryBackupException("Backup media is too large")
            // Every file is hashed in full before the restore touches anything.
            verifyEntry(zip, entry, expected)
            onProgress(
                DiaryBackupRestoreProgress(
                    phase = DiaryBackupRestorePhase.VALIDATING,
                    completedBytes = index + 1L,
                    totalBytes = parsed.integrity.size.toLong(),
                )
            )
        }
        return parsed
    }

    // Builds model objects from the manifest with freshly allocated database ids, validates them,
    // and then checks the fileIntegrity rows against the set of media the data actually
    // references.
    private fun parseManifest(manifest: JSONObject): ParsedDiaryBackup {
        val diaryDays = manifest.getJSONArray("days")
        val diaryRecords = manifest.getJSONArray("records")
        val covers = manifest.optJSONArray("covers") ?: JSONArray()
        val diaryDayIds = (0 until diaryDays.length()).map { index -> diaryDays.getJSONObject(index).getString("") }
        val recordIds = (0 until diaryRecords.length()).map { index -> diaryRecords.getJSONObject(index).getString("") }
        // Each group is paired with the archive id of the record that owns it, and each media
        // object with the archive id of its group, so parent ids can be remapped later.
        val groupNodes = (0 until diaryRecords.length()).flatMap { index ->
            val record = diaryRecords.getJSONObject(index)
            val recordId = record.getString("")
            val groups = record.optJSONArray("groups") ?: JSONArray()
            (0 until groups.length()).map { groupIndex -> GroupNode(groups.getJSONObject(groupIndex), recordId) }
        }
        val mediaNodes = groupNodes.flatMap { node ->
            val group = node.value
            val groupId = group.getString("")
            val media = group.optJSONArray("media") ?: JSONArray()
            (0 until media.length()).map { mediaIndex -> MediaNode(media.getJSONObject(mediaIndex), groupId) }
        }

        // Each table's archive ids are mapped to positive Longs on their own. References are
        // resolved through these maps with getValue, so an id that points nowhere throws and ends
        // as a malformed-backup error.
        val remappedDayIds = allocateDatabaseIds(diaryDayIds)
        val remappedRecordIds = allocateDatabaseIds(recordIds)
        val remappedGroupIds = allocateDatabaseIds(groupNodes.map { it.value.getString("") })
        val remappedMediaIds = allocateDatabaseIds(mediaNodes.map { it.value.getString("") })

        val days = (0 until diaryDays.length()).map { index ->
            val day = diaryDays.getJSONObject(index)
            DiaryDay(
                id = remappedDayIds.getValue(day.getString("")),
                dayKey = day.getString("dayKey"),
                dayStart = day.getLong("dayStart"),
                latitude = day.nullableDouble("latitude"),
                longitude = day.nullableDouble("longitude"),
                locationName = day.nullableString("locationName"),
                locationSourceRecordId = day.nullableString("locationSourceRecordId")?.let { remappedRecordIds.getValue(it) },
            )
        }

        // enumValue ignores case and underscores, so both the lowercase names and the camelCase
        // form that backupValue writes decode back to the same constant.
        val birds = (0 until diaryRecords.length()).map { index ->
            val item = diaryRecords.getJSONObject(index)
            Bird(
                id = remappedRecordIds.getValue(item.getString("")),
                speciesId = item.nullableInt("speciesId"),
                speciesName = item.getString("speciesName"),
                chineseName = item.nullableString("chineseName"),
                latinName = item.nullableString("latinName"),
                editedName = item.nullableString("editedName"),
                confidence = item.nullableDouble("confidence"),
                identificationSource = item.nullableString("identificationSource"),
                coverPhotoIdentifier = item.nullableString("coverPhotoIdentifier"),
                speciesCategory = enumValue(item.getString("speciesCategory")),
                isManuallyEdited = item.getBoolean("isManuallyEdited"),
                createdAt = item.getLong("createdAt"),
                photoDate = item.getLong("photoDate"),
                latitude = item.nullableDouble("latitude"),
                longitude = item.nullableDouble("longitude"),
                recordState = enumValue(item.getString("recordState")),
                diaryDayId = item.nullableString("diaryDayId")?.let { remappedDayIds.getValue(it) },
                locationNameOverride = item.nullableString("locationNameOverride"),
            )
        }

        val groups = groupNodes.map { node ->
            val group = node.value
            PhotoGroup(
                id = remappedGroupIds.getValue(group.getString("")),
                birdId = remappedRecordIds.getValue(node.birdArchiveId),
                sortIndex = group.getInt("sortIndex"),
                mediaType = enumValue(group.getString("mediaType")),
                textContent = group.nullableString("textContent"),
            )
        }

        // mediaType is lowercased so that "Photo" and "photo" both pass the check in
        // validateSnapshot.
        val photos = mediaNodes.map { node ->
            val item = node.value
            BirdPhoto(
                id = remappedMediaIds.getValue(item.getString("")),
                photoGroupId = remappedGroupIds.getValue(node.groupArchiveId),
                assetIdentifier = item.getString("assetIdentifier"),
                mimeType = item.getString("mimeType"),
                contentHash = item.nullableString("contentHash"),
                capturedAt = item.nullableLong("capturedAt"),
                latitude = item.nullableDouble("latitude"),
                longitude = item.nullableDouble("longitude"),
                mediaType = item.getString("mediaType").lowercase(Locale.ROOT),
                duration = item.nullableDouble("duration"),
                localVideoFilename = item.nullableString("localVideoFilename"),
                sortIndex = item.getInt("sortIndex"),
            )
        }

        val speciesCovers = (0 until covers.length()).map { index ->
            val item = covers.getJSONObject(index)
            SpeciesGuideCover(
                speciesKey = item.getString("speciesKey"),
                assetIdentifier = item.getString("assetIdentifier"),
            )
        }
        // The data is validated before the integrity rows, so relationship and metadata errors are
        // reported first.
        validateSnapshot(days, birds, groups, photos, speciesCovers)
        // The same union of photo assets, species covers and record covers that createArchive
        // stores, so the allowed paths match what export writes.
        val imageIdentifiers = (photos.map { it.assetIdentifier } + speciesCovers.map { it.assetIdentifier } +
                birds.mapNotNull { it.coverPhotoIdentifier }).toSet()
        val videoFilenames = photos.mapNotNull { it.localVideoFilename }.toSet()
        val allowedPaths = imageIdentifiers.map { "Photos/$it.media" }.toSet() +
                videoFilenames.map { "Videos/$it" }
        val integrityArray = manifest.getJSONArray("fileIntegrity")
        val integrity = LinkedHashMap<String, BackupFileIntegrity>(integrityArray.length())
        for (index in 0 until integrityArray.length()) {
            val item = integrityArray.getJSONObject(index)
            val fileIntegrity = BackupFileIntegrity(
                path = item.getString("path"),
                sha256 = item.getString("sha256").lowercase(Locale.ROOT),
                size = item.getLong("size"),
            )
            // Each row must be new, must name a referenced file and must match the SHA256 pattern.
            // The hash is lowercased first, so uppercase hex is accepted.
            if (fileIntegrity.path in integrity || fileIntegrity.path !in allowedPaths || !SHA256.matches(fileIntegrity.sha256)) {
                throw InvalidDiaryBackupException("Invalid backup integrity data")
            }
            integrity[fileIntegrity.path] = fileIntegrity
        }
        // Every referenced file needs a row. For example, a manifest that references images "a"
        // and "b" but has a row only for Photos/a.media fails here.
        if (integrity.keys != allowedPaths) {
            throw InvalidDiaryBackupException("Backup integrity data is incomplete")
        }
        return ParsedDiaryBackup(
            summary = DiaryBackupSummary(recordCount = birds.size, mediaCount = photos.size),
            snapshot = DiaryRestoreSnapshot(days, birds, groups, photos, speciesCovers),
            imageIdentifiers = imageIdentifiers,
            videoFilenames = videoFilenames,
            integrity = integrity,
        )
    }

    // Throws InvalidDiaryBackupException on the first rule broken: ids, keys, relationships, media
    // metadata and then coordinate ranges.
    private fun validateSnapshot(
        days: List<DiaryDay>,
        birds: List<Bird>,
        groups: List<PhotoGroup>,
        photos: List<BirdPhoto>,
        covers: List<SpeciesGuideCover>,
    ) {
        // An id list is valid when every id is positive and no id repeats.
        fun List<Long>.validIds(): Boolean = none { it <= 0L } && toSet().size == size
        if (!days.map { it.id }.validIds() || !birds.map { it.id }.validIds() || !groups.map { it.id }.validIds() || !photos.map { it.id }.validIds()) {
            throw InvalidDiaryBackupException("Duplicate or invalid backup identifiers")
        }
        // Day keys and cover species keys must be non-blank and unique.
        if (days.map { it.dayKey }.any(String::isBlank) || days.map { it.dayKey }.toSet().size != days.size ||
            covers.map { it.speciesKey }.any(String::isBlank) || covers.map { it.speciesKey }.toSet().size != covers.size
        ) {
            throw InvalidDiaryBackupException("Duplicate or invalid backup identifiers")
        }
        // Every record's day, every group's record, every photo's group and every day's location
        // source record must exist in this backup.
        if (birds.any { it.diaryDayId?.let { id -> id !in days.map { day -> day.id } } == true } ||
            groups.any { it.birdId !in birds.map(Bird::id) } ||
            photos.any { it.photoGroupId !in groups.map(PhotoGroup::id) } ||
            days.any { it.locationSourceRecordId?.let { recordId -> recordId !in birds.map(Bird::id) } == true }
        ) {
            throw InvalidDiaryBackupException("Backup relationships are invalid")
        }
        // Asset and video names must pass the filename check, and a local video filename is
        // allowed only on a row whose mediaType is "video".
        if (photos.any {
                !it.assetIdentifier.isSafeFilename() ||
                        it.mimeType.isBlank() ||
                        it.mediaType !in setOf("photo", "video") ||
                        it.localVideoFilename?.let { filename -> !filename.isSafeFilename() || it.mediaType != "video" } == true
            } || covers.any { !it.assetIdentifier.isSafeFilename() } || birds.mapNotNull { it.coverPhotoIdentifier }.any { !it.isSafeFilename() }
        ) {
            throw InvalidDiaryBackupException("Backup media metadata is invalid")
        }
        // NaN and infinite values fail as well, because they are tested explicitly before the
        // range check.
        if (days.mapNotNull(DiaryDay::latitude).plus(birds.mapNotNull(Bird::latitude)).plus(photos.mapNotNull(BirdPhoto::latitude)).any { it.isInfinite() || it.isNaN() || it < -90.0 || it > 90.0 }) {
            throw InvalidDiaryBackupException("Invalid latitude")
        }
        if (days.mapNotNull(DiaryDay::longitude).plus(birds.mapNotNull(Bird::longitude)).plus(photos.mapNotNull(BirdPhoto::longitude)).any { it.isInfinite() || it.isNaN() || it < -180.0 || it > 180.0 }) {
            throw InvalidDiaryBackupException("Invalid longitude")
        }
    }

    // Swaps every image and video reference for its newly allocated name. getValue cannot miss,
    // because the maps were built from the same fields that parseManifest collected. Days and
    // groups pass through unchanged.
    private fun remapSnapshot(
        source: DiaryRestoreSnapshot,
        imageIdentifiers: Map<String, String>,
        videoFilenames: Map<String, String>,
    ): DiaryRestoreSnapshot {
        return DiaryRestoreSnapshot(
            days = source.days,
            birds = source.birds.map { bird ->
                bird.copy(
                    coverPhotoIdentifier = bird.coverPhotoIdentifier?.let { imageIdentifiers.getValue(it) },
                )
            },
            groups = source.groups,
            photos = source.photos.map { photo ->
                photo.copy(
                    assetIdentifier = imageIdentifiers.getValue(photo.assetIdentifier),
                    localVideoFilename = photo.localVideoFilename?.let { videoFilenames.getValue(it) },
                )
            },
            covers = source.covers.map { cover ->
                cover.copy(assetIdentifier = imageIdentifiers.getValue(cover.assetIdentifier))
            },
        )
    }

    // Covers are sorted by species key and integrity rows by path, so the same data always gives
    // the same ordering. exportedAt is the current wall-clock time in milliseconds.
    private fun makeManifest(
        records: List<BirdWithPhotos>,
        diaryDays: List<DiaryDay>,
        covers: Map<String, String>,
        integrity: List<BackupFileIntegrity>,
    ): JSONObject = JSONObject().apply {
        put("schema", SCHEMA)
        put("formatVersion", FORMAT_VERSION)
        put("exportedAt", System.currentTimeMillis())
        put("sourcePlatform", PLATFORM)
        put("days", JSONArray(diaryDays.map(::dayJson)))
        put("records", JSONArray(records.map(::recordJson)))
        put("covers", JSONArray(covers.entries.sortedBy { it.key }.map {
            JSONObject().put("speciesKey", it.key).put("assetIdentifier", it.value)
        }))
        put("fileIntegrity", JSONArray(integrity.sortedBy { it.path }.map {
            JSONObject().put("path", it.path).put("sha256", it.sha256).put("size", it.size)
        }))
    }

    // Ids are written as strings. Null values go through putNullable as JSON null, which the
    // nullable readers on restore treat the same as a missing key.
    private fun dayJson(day: DiaryDay): JSONObject = JSONObject().apply {
        put("", day.id.toString())
        put("dayKey", day.dayKey)
        put("dayStart", day.dayStart)
        putNullable("locationName", day.locationName)
        putNullable("latitude", day.latitude)
        putNullable("longitude", day.longitude)
        putNullable("locationSourceRecordId", day.locationSourceRecordId?.toString())
    }

    // Enum names are written lowercased with their underscores kept; enumValue matches them back
    // regardless of case.
    private fun recordJson(record: BirdWithPhotos): JSONObject = JSONObject().apply {
        val bird = record.bird
        put("", bird.id.toString())
        putNullable("speciesId", bird.speciesId)
        put("speciesName", bird.speciesName)
        putNullable("chineseName", bird.chineseName)
        putNullable("latinName", bird.latinName)
        putNullable("editedName", bird.editedName)
        putNullable("confidence", bird.confidence)
        putNullable("identificationSource", bird.identificationSource)
        putNullable("coverPhotoIdentifier", bird.coverPhotoIdentifier)
        put("speciesCategory", bird.speciesCategory.name.lowercase(Locale.ROOT))
        put("isManuallyEdited", bird.isManuallyEdited)
        put("createdAt", bird.createdAt)
        put("photoDate", bird.photoDate)
        putNullable("locationNameOverride", bird.locationNameOverride)
        putNullable("latitude", bird.latitude)
        putNullable("longitude", bird.longitude)
        put("recordState", bird.recordState.name.lowercase(Locale.ROOT))
        putNullable("diaryDayId", bird.diaryDayId?.toString())
        // Groups and media are written sorted by sortIndex, and sortIndex itself is also stored,
        // so order is restored from the field rather than from array position.
        put("groups", JSONArray(record.photoGroups.sortedBy { it.photoGroup.sortIndex }.map(::groupJson)))
    }

    // The group mediaType goes through backupValue, giving camelCase, unlike the lowercase enum
    // names that recordJson writes.
    private fun groupJson(group: PhotoGroupWithPhotos): JSONObject = JSONObject().apply {
        put("", group.photoGroup.id.toString())
        put("sortIndex", group.photoGroup.sortIndex)
        put("mediaType", backupValue(group.photoGroup.mediaType))
        putNullable("textContent", group.photoGroup.textContent)
        put("media", JSONArray(group.photos.sortedBy(BirdPhoto::sortIndex).map(::mediaJson)))
    }

    private fun mediaJson(media: BirdPhoto): JSONObject = JSONObject().apply {
        put("", media.id.toString())
        put("assetIdentifier", media.assetIdentifier)
        put("mimeType", media.mimeType)
        putNullable("contentHash", media.contentHash)
        putNullable("capturedAt", media.capturedAt)
        putNullable("latitude", media.latitude)
        putNullable("longitude", media.longitude)
        put("mediaType", media.mediaType)
        putNullable("duration", media.duration)
        putNullable("localVideoFilename", media.localVideoFilename)
        put("sortIndex", media.sortIndex)
    }

    // Writes the file into the zip and hashes it in a single pass. The size cap is checked while
    // streaming, because the file can be larger than expected.
    private suspend fun addFile(zip: ZipOutputStream, source: BackupSource): BackupFileIntegrity {
        val digest = MessageDigest.getInstance("SHA-256")
        var bytes = 0L
        zip.putNextEntry(ZipEntry(source.path))
        source.file.inputStream().use { input ->
            val buffer = ByteArray(8 * 1024)
            while (true) {
                coroutineContext.ensureActive()
                val read = input.read(buffer)
                if (read < 0) break
                if (read == 0) continue
                zip.write(buffer, 0, read)
                digest.update(buffer, 0, read)
                bytes += read
                if (bytes > MAX_SINGLE_MEDIA_BYTES) throw InvalidDiaryBackupException("Media file is too large")
            }
        }
        // The byte count and digest recorded here are exactly what verifyEntry and extractVerified
        // later require.
        zip.closeEntry()
        return BackupFileIntegrity(source.path, digest.digest().hex(), bytes)
    }

    private fun verifyEntry(zip: ZipFile, entry: ZipEntry, expected: BackupFileIntegrity) {
        val digest = MessageDigest.getInstance("SHA-256")
        var bytes = 0L
        zip.getInputStream(entry).use { input ->
            val buffer = ByteArray(8 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                if (read == 0) continue
                digest.update(buffer, 0, read)
                // The declared entry size is not trusted, so the byte count is checked while streaming.
                bytes += read
                if (bytes > expected.size) throw InvalidDiaryBackupException("Backup checksum mismatch")
            }
        }
        // Both the exact length and the digest must match; a shorter entry fails here even if
        // reading ended without error.
        if (bytes != expected.size || digest.digest().hex() != expected.sha256) {
            throw InvalidDiaryBackupException("Backup checksum mismatch")
        }
    }

    // Writes and hashes in one pass and stops as soon as more bytes arrive than expected. On any
    // failure the partial destination file is deleted.
    private fun extractVerified(zip: ZipFile, entry: ZipEntry, expected: BackupFileIntegrity, destination: File) {
        destination.parentFile?.mkdirs()
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            var bytes = 0L
            zip.getInputStream(entry).use { input ->
                destination.outputStream().use { output ->
                    val buffer = ByteArray(8 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        if (read == 0) continue
                        output.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        bytes += read
                        if (bytes > expected.size) throw InvalidDiaryBackupException("Backup checksum mismatch")
                    }
                }
            }
            if (bytes != expected.size || digest.digest().hex() != expected.sha256) {
                throw InvalidDiaryBackupException("Backup checksum mismatch")
            }
        } catch (throwable: Throwable) {
            destination.delete()
            throw throwable
        }
    }

    // Never overwrites: an existing target counts as a name collision. A plain rename is tried
    // first; if it fails the file is copied instead, the staged original is left for the staging
    // cleanup, and a partial copy is deleted.
    private fun promote(staged: File, target: File) {
        if (!staged.isFile) throw InvalidDiaryBackupException("Staged media is missing")
        target.parentFile?.mkdirs()
        if (target.exists()) throw InvalidDiaryBackupException("Media identifier collision")
        if (!staged.renameTo(target)) {
            try {
                staged.copyTo(target, overwrite = false)
            } catch (throwable: Throwable) {
                target.delete()
                throw throwable
            }
        }
    }

    // Draws new names until one passes the filename check, has not been used in this restore and
    // has no existing file. associateWith keeps the iteration order of the source set.
    private fun allocateImageIdentifiers(source: Set<String>): Map<String, String> {
        val used = mutableSetOf<String>()
        return source.associateWith {
            var replacement: String
            do {
                replacement = newIdentifier()
            } while (!replacement.isSafeFilename() || replacement in used || photoFile(replacement).exists())
            used += replacement
            replacement
        }
    }

    // The lowercased extension is kept only if it matches SAFE_VIDEO_EXTENSION, otherwise it is
    // empty. For example, "clip.MOV" keeps "mov" only if that matches the pattern.
    private fun allocateVideoFilenames(source: Set<String>): Map<String, String> {
        val used = mutableSetOf<String>()
        return source.associateWith { video ->
            val extension = video.substringAfterLast('.', "").lowercase(Locale.ROOT).takeIf { it.matches(SAFE_VIDEO_EXTENSION) }.orEmpty()
            var replacement: String
            do {
                replacement = newIdentifier() + "." + extension
            } while (!replacement.isSafeFilename() || replacement in used || videoFile(replacement).exists())
            used += replacement
            replacement
        }
    }

    // The date is formatted in the device's default time zone.
    private fun exportFilenamePrefix(): String {
        val formatter = SimpleDateFormat("", Locale.US)
        formatter.timeZone = TimeZone.getDefault()
        return "Birder Diary-${formatter.format(Date())}"
    }

    private fun requireSafeFilename(value: String) {
        if (!value.isSafeFilename()) throw InvalidDiaryBackupException("Unsafe media filename")
    }

    // The path must split into exactly two parts under Photos or Videos, so "Photos/a/b" (three
    // parts) and "Other/a" both fail.
    private fun isSafeArchivePath(value: String): Boolean {
        if (value == MANIFEST_NAME) return true
        val parts = value.split('/')
        return parts.size == 2 && parts[0] in setOf("Photos", "Videos") && parts[1].isSafeFilename()
    }

    // Blank names, "." and "..", and any name containing ".." are rejected before the pattern is
    // even tested.
    private fun String.isSafeFilename(): Boolean =
        isNotBlank() && this != "." && this != ".." && !contains("..") && matches(SAFE_FILENAME)

    // A null value is stored as JSON null, so the key is always present in the output.
    private fun JSONObject.putNullable(key: String, value: Any?) {
        put(key, value ?: JSONObject.NULL)
    }

    // A missing key and a JSON null both give null here; any other value is read with the strict
    // getter, which can throw.
    private fun JSONObject.nullableString(key: String): String? =
        if (has(key) && !isNull(key)) getString(key) else null

    private fun JSONObject.nullableLong(key: String): Long? =
        if (has(key) && !isNull(key)) getLong(key) else null

    private fun JSONObject.nullableInt(key: String): Int? =
        if (has(key) && !isNull(key)) getInt(key) else null

    private fun JSONObject.nullableDouble(key: String): Double? =
        if (has(key) && !isNull(key)) getDouble(key) else null

    // Compares with underscores removed and case ignored. For example, "abcDef", "abc_def" and
    // "ABCDEF" all match a constant named ABC_DEF. No match throws an invalid-backup error.
    private inline fun <reified T : Enum<T>> enumValue(value: String): T {
        return enumValues<T>().firstOrNull { current ->
            current.name.replace("_", "").equals(value.replace("_", ""), ignoreCase = true)
        } ?: throw InvalidDiaryBackupException("Unsupported backup enum value")
    }

    // The name is lowercased and split on underscores, then each later part is capitalised:
    // ABC_DEF_GH becomes "abcDefGh".
    private fun backupValue(value: Enum<*>): String {
        val parts = value.name.lowercase(Locale.ROOT).split('_')
        return parts.first() + parts.drop(1).joinToString(separator = "") { part ->
            part.replaceFirstChar { it.titlecase(Locale.ROOT) }
        }
    }

    // Keeps positive numeric ids as they are and gives every other id the smallest free number
    // that no numeric id in the list uses. For ["5", "abc", "1", "x"], 5 and 1 stay, "abc" skips 1
    // and gets 2, and "x" gets 3. A second spelling of the same number, such as "05" after "5",
    // also gets a fresh number.
    private fun allocateDatabaseIds(archiveIds: List<String>): Map<String, Long> {
        if (archiveIds.any { it.isBlank() } || archiveIds.toSet().size != archiveIds.size) {
            throw InvalidDiaryBackupException("Duplicate or invalid backup identifiers")
        }
        val numericIds = archiveIds.mapNotNull { it.toLongOrNull()?.takeIf { value -> value > 0L } }.toSet()
        val reserved = mutableSetOf<Long>()
        val mapped = mutableMapOf<String, Long>()
        var candidate = 1L
        archiveIds.forEach { archiveId ->
            val numericIdentifier = archiveId.toLongOrNull()
            if (numericIdentifier != null && numericIdentifier > 0L && reserved.add(numericIdentifier)) {
                mapped[archiveId] = numericIdentifier
            } else {
                while (candidate in numericIds || candidate in reserved) candidate += 1L
                reserved.add(candidate)
                mapped[archiveId] = candidate
                candidate += 1L
            }
        }
        return mapped
    }

    // The bytes are capped before they are decoded as UTF-8.
    private fun readBounded(input: InputStream, limit: Long, exception: String): String {
        val output = ByteArrayOutputStream()
        copyBounded(input, output, limit, exception)
        return output.toString(Charsets.UTF_8.name())
    }

    // The limit is checked before writing, so output never holds more than limit bytes when this
    // throws.
    private fun copyBounded(input: InputStream, output: OutputStream, limit: Long, exception: String) {
        val buffer = ByteArray(8 * 1024)
        var bytes = 0L
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            if (read == 0) continue
            bytes += read
            if (bytes > limit) throw InvalidDiaryBackupException(exception)
            output.write(buffer, 0, read)
        }
    }

    // Each byte is masked to 0..255 before formatting, so negative byte values are not formatted
    // as negative numbers.
    private fun ByteArray.hex(): String = joinToString("") { "".format(it.toInt() and 0xff) }

    companion object {
        const val SCHEMA = "birdy-diary-backup"
        /**
         * Written into new manifests; restore accepts formats 2 through this value.
         */
        const val FORMAT_VERSION = 3
        const val MANIFEST_NAME = "manifest.json"
        private const val PLATFORM = "android"
        private const val MAX_ENTRY_COUNT = 100_000
        /**
         * Caps the manifest both by its declared zip size and by the bytes actually read.
         */
        private const val MAX_MANIFEST_BYTES = 16L * 1_024 * 1_024
        private const val MAX_SINGLE_MEDIA_BYTES = 2L * 1_024 * 1_024 * 1_024
        /**
         * Caps the sum of all media entry sizes in one archive.
         */
        private const val MAX_TOTAL_MEDIA_BYTES = 8L * 1_024 * 1_024 * 1_024
        /**
         * Applies to the cached copy of the document as well as to the file that validateArchive
         * checks.
         */
        private const val MAX_ARCHIVE_BYTES = 8L * 1_024 * 1_024 * 1_024
        private const val IMPORT_ARCHIVE_PREFIX = "BirdyBackupImport-"
        private const val IMPORT_ARCHIVE_SUFFIX = ".zip"
        private const val COPY_BUFFER_BYTES = 256 * 1_024
        /**
         * Throttles COPYING progress reports while the document is copied into the cache.
         */
        private const val COPY_PROGRESS_INTERVAL_BYTES = 8L * 1_024 * 1_024
        /**
         * Used by isSafeFilename, which checks archive entry names, manifest media names and newly
         * drawn on-disk names alike.
         */
        private val SAFE_FILENAME = Regex("")
        private val SAFE_VIDEO_EXTENSION = Regex("")
        private val SHA256 = Regex("")
    }
}
