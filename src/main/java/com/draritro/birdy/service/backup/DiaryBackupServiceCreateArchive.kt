package com.draritro.birdy.service.backup

import com.draritro.birdy.model.speciesIdentityKey
import java.io.File
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun DiaryBackupService.createArchive(onProgress: suspend (DiaryBackupProgress) -> Unit): DiaryBackupArchive = coroutineScope {
    val birds = repository.fetchAll()
    val records = repository.fetchDiaryDays()
    val days = records.map { it.diaryDay }.distinctBy { it.id }
    val covers = repository.fetchSpeciesGuideCovers()
    covers.values.forEach { requireSafeFilename(it) }
    val photos = birds.flatMap { it.photoGroups }.flatMap { it.photos }
    val sourceIds = photos.map { it.assetIdentifier }.toSet()
    // A cover is kept only if its photo belongs to some bird and exists on disk. Otherwise the
    // species' first such photo replaces it, and a species with none is dropped.
    val cleanedCovers = covers.mapNotNull { (key, id) ->
        val validId = id.takeIf { it in sourceIds && photoFile(it).isFile }
            ?: birds.firstOrNull { it.bird.speciesIdentityKey == key }?.photoGroups?.flatMap { it.photos }?.map { it.assetIdentifier }?.firstOrNull { it in sourceIds && photoFile(it).isFile }
        if (validId == null) return@mapNotNull null
        key to validId
    }.toMap()
    // Repaired covers are written back to the repository, so exporting also changes stored data.
    for ((key, id) in cleanedCovers) if (id != covers[key]) repository.setSpeciesGuideCover(key, id)
    val photoAssetIds = (photos.map { it.assetIdentifier } + cleanedCovers.values + birds.mapNotNull { b -> b.bird.coverPhotoIdentifier }).distinct()
    val originalAssetIds = photos.mapNotNull { it.localVideoFilename }.distinct()
    val sources = photoAssetIds.map { DiaryBackupService.BackupSource("Photos/$it.media", photoFile(it)) } + originalAssetIds.map { DiaryBackupService.BackupSource("Videos/$it", videoFile(it)) }
    val summary = DiaryBackupSummary(birds.size, photos.size)
    onProgress(DiaryBackupProgress(0, sources.size, birds.size))
    val archive = File.createTempFile(exportFilenamePrefix(), ".birdybackup", context.cacheDir)
    try {
        ZipOutputStream(archive.outputStream().buffered()).use { output ->
            output.setLevel(Deflater.NO_COMPRESSION)
            val records = sources.mapIndexed { index, source ->
                coroutineContext.ensureActive()
                requireSafeFilename(source.path.substringAfter('/'))
                // One missing file aborts the whole export.
                if (!source.file.isFile) throw InvalidDiaryBackupException("Missing original media")
                addFile(output, source).also {
                    onProgress(DiaryBackupProgress(index + 1, sources.size, birds.size))
                }
            }
            // The manifest is written last because it is built from the records addFile returned
            // for every media entry.
            output.putNextEntry(ZipEntry("manifest.json"))
            output.write(makeManifest(birds, days, cleanedCovers, records).toString(2).toByteArray(Charsets.UTF_8))
            output.closeEntry()
        }
        DiaryBackupArchive(archive, summary)
    } catch (error: Throwable) {
        // Any failure, cancellation included, deletes the partial temp file before rethrowing.
        archive.delete(); throw error
    }
}
