/*
 * Decodes a big-endian binary checklist into a species list in file order plus lookup maps by
 * English and Latin name. read pulls the whole stream into memory and checks the magic bytes. It
 * then walks one ByteBuffer through the hash, the version, a string table and records built from
 * int indexes into that table. Counts and string lengths are bounded, and bytes left over at the
 * end fail the read.
 */
package com.draritro.birdy.service

import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

data class CompactChecklist(
    val version: String,
    val sourceSha256: ByteArray,
    val species: List<ChecklistSpecies>,
    val byEnglishName: Map<String, ChecklistSpecies>,
    val byLatinName: Map<String, ChecklistSpecies>
) {
    companion object {
        private const val MagicValue = "BRDCIDX2"
        private const val MAX_VALUES = 200_000
        private const val MAX_RECORDS = 100_000
        private const val MAX_STRING_BYTES = 1_000_000

        // Layout: magic, source SHA-256, version, string table, then records whose fields index into the table.
        fun read(source: InputStream): CompactChecklist {
            // use closes the stream even when reading throws.
            val fileBytes = source.use { it.readBytes() }
            val buffer = ByteBuffer.wrap(fileBytes).order(ByteOrder.BIG_ENDIAN)
            val magic = ByteArray(MagicValue.length)
            buffer.get(magic)
            // A mismatch throws IllegalArgumentException, like every require below; truncated
            // input makes the int reads throw BufferUnderflowException.
            require(magic.contentEquals(MagicValue.toByteArray(Charsets.US_ASCII)))
            val sourceSha = ByteArray(32)
            buffer.get(sourceSha)
            val version = readString(buffer, fileBytes)
            val valueCount = buffer.int
            require(valueCount in 1..MAX_VALUES)
            val values = Array(valueCount) { readString(buffer, fileBytes) }
            val recordCount = buffer.int
            require(recordCount in 1..MAX_RECORDS)
            // Sizes both maps so every record fits under the default 0.75 load factor; for
            // example, 300 records give a capacity of 401.
            val tableSize = recordCount * 4 / 3 + 1
            val byEnglish = HashMap<String, ChecklistSpecies>(tableSize)
            val byLatin = HashMap<String, ChecklistSpecies>(tableSize)
            val orderedSpecies = ArrayList<ChecklistSpecies>(recordCount)
            repeat(recordCount) {
                // Each call takes the next int as a string-table index, so an index outside the
                // table throws ArrayIndexOutOfBoundsException.
                fun value(): String = values[buffer.int]
                // Seven indexed strings are read in constructor order, then a raw int where -1
                // means no id.
                val species = ChecklistSpecies(
                    chineseName = value(),
                    englishName = value(),
                    latinName = value(),
                    order = value(),
                    orderCn = value(),
                    family = value(),
                    familyCn = value(),
                    speciesId = buffer.int.takeIf { it != -1 }
                )
                // The map keys are two further indexes read after the id, not the species fields;
                // a repeated key replaces the earlier species.
                byEnglish[value()] = species
                byLatin[value()] = species
                orderedSpecies += species
            }
            require(!buffer.hasRemaining()) { "Unexpected checklist payload" }
            return CompactChecklist(
                version = version,
                sourceSha256 = sourceSha,
                species = orderedSpecies,
                byEnglishName = byEnglish,
                byLatinName = byLatin
            )
        }

        private fun readString(buffer: ByteBuffer, payload: ByteArray): String {
            val length = buffer.int
            // Checking against the remaining bytes makes a truncated string fail here rather than
            // past the end of the array.
            require(length >= 0 && length <= minOf(MAX_STRING_BYTES, buffer.remaining()))
            val start = buffer.position()
            // The position is moved by hand because the text is decoded straight from the backing
            // array and not through buffer.get.
            buffer.position(start + length)
            return String(payload, start, length, Charsets.UTF_8)
        }
    }
}
