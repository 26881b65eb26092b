/*
 * Identifies a bird in a bitmap through a remote HTTP service in two stages. performIdentification
 * shrinks the image to at most 512 pixels per side, compresses it to JPEG and posts it as a
 * multipart form in uploadImage, which returns a recognition id. pollResult then posts that id
 * again and again until the service reports a result, no animal or an unknown status, or until the
 * attempt limit runs out. PollResult.from maps each poll reply to one case, and parseResultList
 * with parseName turn a finished reply into an IdentificationResult. identify wraps the whole
 * sequence and runs it once more when a NetworkError escapes.
 */
package com.draritro.birdy.service.identification

import android.graphics.Bitmap
import android.util.Log
import com.draritro.birdy.model.SpeciesCategory
import com.draritro.birdy.util.SecretsManager
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * The key defaults to the value from SecretsManager and is sent as an api_key header on both
 * upload and poll requests.
 */
class DongniaoIdentificationService(
    private val apiKey: String = SecretsManager.dongniaoAPIKey
) : BirdIdentificationService {

    private val endpoint = "https://ai.open.hhodata.com/api/v2/dongniao"
    /**
     * Pause after each poll that reports processing; with maxRetries this bounds the waiting to
     * about 20 seconds of delays plus request time.
     */
    private val pollIntervalMs = 1000L
    /**
     * Counts poll requests, not upload retries; after this many processing replies pollResult
     * throws a timeout NetworkError.
     */
    private val maxRetries = 20
    /**
     * Pause before identify runs the whole upload-and-poll sequence a second time.
     */
    private val retryDelayMs = 2000L

    /**
     * Only NetworkError triggers the single repeat, and the repeat starts again from the upload,
     * so a new recognition id is obtained. A second NetworkError, and any ParseFailed or
     * NoAnimalDetected, reaches the caller. HTTP failures and unknown poll statuses are
     * NetworkErrors, so they are repeated too.
     */
    override suspend fun identify(bitmap: Bitmap): IdentificationResult {
        return try {
            performIdentification(bitmap)
        } catch (error: IdentificationError.NetworkError) {
            Log.i(TAG, "Network error, retrying after ${retryDelayMs}ms: ${error.reason}")
            delay(retryDelayMs)
            performIdentification(bitmap)
        }
    }

    /**
     * Runs on Dispatchers.IO because the bitmap work and the HttpURLConnection calls block the
     * thread.
     */
    private suspend fun performIdentification(bitmap: Bitmap): IdentificationResult = withContext(Dispatchers.IO) {
        val resized = resizeBitmap(bitmap)
        val jpegData = bitmapToJpeg(resized)
        // Images above 2,000,000 bytes are refused before any request is made; ParseFailed is not
        // a NetworkError, so identify does not repeat this case.
        if (jpegData.size > 2_000_000) {
            Log.e(TAG, "JPEG too large for upload: ${jpegData.size} bytes")
            throw IdentificationError.ParseFailed
        }

        Log.i(TAG, "Uploading image for identification: ${jpegData.size} bytes")
        val recognitionId = uploadImage(jpegData)
        Log.i(TAG, "Upload accepted, polling recognitionId=$recognitionId")
        pollResult(recognitionId)
    }

    private fun uploadImage(jpegData: ByteArray): String {
        // A fresh boundary per request; it must not occur inside the body, and a random UUID makes
        // a clash with the JPEG bytes unlikely.
        val boundary = UUID.randomUUID().toString()
        // Random 32-character id sent as the "did" form field
        val did = UUID.randomUUID().toString().replace("-", "").take(32)
        val url = URL(endpoint)
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.setRequestProperty("api_key", apiKey)
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            connection.setRequestProperty("User-Agent", "Mozilla/5.0")
            connection.doOutput = true

            // The body is written by hand: each field is opened by --boundary, a header and a
            // blank line, and the image part is followed by the closing --boundary--.
            connection.outputStream.use { output ->
                val fields = listOf(
                    "did" to did,
                    "class" to "B",
                    "upload" to "1",
                    "async" to "0"
                )
                for ((key, value) in fields) {
                    output.write("--$boundary\r\n".toByteArray())
                    output.write("Content-Disposition: form-data; name=\"$key\"\r\n\r\n".toByteArray())
                    output.write("$value\r\n".toByteArray())
                }

                output.write("--$boundary\r\n".toByteArray())
                output.write("Content-Disposition: form-data; name=\"image\"; filename=\"bird.jpg\"\r\n".toByteArray())
                output.write("Content-Type: image/jpeg\r\n\r\n".toByteArray())
                output.write(jpegData)
                output.write("\r\n--$boundary--\r\n".toByteArray())
            }

            val responseCode: Int
            val text: String
            // IdentificationErrors thrown here, such as the HTTP status one, are rethrown
            // unchanged; anything else from reading the response is wrapped in a NetworkError so
            // identify can repeat it.
            try {
                responseCode = connection.responseCode
                text = readResponseBody(connection, responseCode)
                Log.i(TAG, "Upload response: HTTP $responseCode, ${text.length} chars, ${logSnippet(text)}")
                if (responseCode !in 200..299) {
                    throw IdentificationError.NetworkError("Upload HTTP $responseCode: ${logSnippet(text)}")
                }
            } catch (error: IdentificationError) {
                throw error
            } catch (error: Exception) {
                Log.e(TAG, "Upload request failed: ${error.javaClass.simpleName}: ${error.message}", error)
                throw IdentificationError.NetworkError("${error.javaClass.simpleName}: ${error.message ?: "Upload failed"}")
            }

            // A body that is not a JSON array counts as a NetworkError in this stage, while the
            // same failure during polling becomes ParseFailed.
            val array = try {
                JSONArray(text)
            } catch (error: Exception) {
                Log.e(TAG, "Upload response parse failed: ${logSnippet(text)}", error)
                throw IdentificationError.NetworkError("Upload response parse failed: ${logSnippet(text)}")
            }

            // The reply is read as an array with a status at index 0 and the recognition id at
            // index 1; a missing or non-integer status reads as -1 and fails the check.
            val status = array.optInt(0, -1)
            if (status != 1000) {
                Log.e(TAG, "Upload failed with Dongniao status $status: ${logSnippet(text)}")
                throw IdentificationError.NetworkError("Upload failed with status $status")
            }

            val recognitionId = array.optString(1, "")
            if (recognitionId.isEmpty()) {
                Log.e(TAG, "Upload missing recognition ID: ${logSnippet(text)}")
                throw IdentificationError.NetworkError("Upload missing recognition ID")
            }
            return recognitionId
        } catch (error: IOException) {
            // Opening or writing the request fails before any response, which is a NetworkError too.
            throw IdentificationError.NetworkError("${error.javaClass.simpleName}: ${error.message ?: "Upload failed"}")
        } finally {
            // Runs on every path, including after the early return of the recognition id.
            connection.disconnect()
        }
    }

    /**
     * Each attempt opens its own connection with a new boundary, and the delay runs outside
     * withContext, between attempts. Example: twenty processing replies mean twenty requests and
     * twenty one-second delays, then the timeout error.
     */
    private suspend fun pollResult(recognitionId: String): IdentificationResult {
        repeat(maxRetries) { attempt ->
            val boundary = UUID.randomUUID().toString()
            val result = withContext(Dispatchers.IO) {
                val url = URL(endpoint)
                val connection = url.openConnection() as HttpURLConnection
                try {
                    connection.requestMethod = "POST"
                    connection.setRequestProperty("api_key", apiKey)
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                    connection.setRequestProperty("User-Agent", "Mozilla/5.0")
                    connection.doOutput = true

                    // The only form field is resultid, carrying the id returned by uploadImage.
                    connection.outputStream.use { output ->
                        output.write("--$boundary\r\n".toByteArray())
                        output.write("Content-Disposition: form-data; name=\"resultid\"\r\n\r\n".toByteArray())
                        output.write("$recognitionId\r\n".toByteArray())
                        output.write("--$boundary--\r\n".toByteArray())
                    }

                    val statusCode: Int
                    val text: String
                    try {
                        statusCode = connection.responseCode
                        text = readResponseBody(connection, statusCode)
                        Log.i(
                            TAG,
                            "Poll response attempt=${attempt + 1}/$maxRetries recognitionId=$recognitionId: HTTP $statusCode, ${text.length} chars, ${logSnippet(text)}"
                        )
                    } catch (error: IdentificationError) {
                        throw error
                    } catch (error: Exception) {
                        Log.e(
                            TAG,
                            "Poll request failed attempt=${attempt + 1}/$maxRetries recognitionId=$recognitionId: ${error.javaClass.simpleName}: ${error.message}",
                            error
                        )
                        throw IdentificationError.NetworkError("${error.javaClass.simpleName}: ${error.message ?: "Poll failed"}")
                    }
                    // An HTTP error during polling becomes a NetworkError, which makes identify
                    // start over from the upload.
                    if (statusCode !in 200..299) {
                        throw IdentificationError.NetworkError("Poll HTTP $statusCode: ${logSnippet(text)}")
                    }

                    val array = try {
                        JSONArray(text)
                    } catch (error: Exception) {
                        Log.e(
                            TAG,
                            "Poll response parse failed attempt=${attempt + 1}/$maxRetries recognitionId=$recognitionId: ${logSnippet(text)}",
                            error
                        )
                        throw IdentificationError.ParseFailed
                    }
                    val status = array.optInt(0, -1)
                    Log.i(
                        TAG,
                        "Poll Dongniao status=$status attempt=${attempt + 1}/$maxRetries recognitionId=$recognitionId"
                    )

                    // The outcome is the value of withContext; error cases travel inside
                    // PollResult.Error and are thrown after the IO block, not inside it.
                    PollResult.from(status, array)
                } catch (error: IOException) {
                    throw IdentificationError.NetworkError("${error.javaClass.simpleName}: ${error.message ?: "Poll failed"}")
                } finally {
                    connection.disconnect()
                }
            }

            // Processing is the only case that loops; every other case leaves the function by
            // return or throw.
            when (result) {
                is PollResult.Ready -> return result.identification
                PollResult.Processing -> {
                    delay(pollIntervalMs)
                }
                PollResult.NoAnimal -> throw IdentificationError.NoAnimalDetected
                is PollResult.Error -> throw result.error
            }
        }
        throw IdentificationError.NetworkError("Poll timeout after $maxRetries retries")
    }

    /**
     * Carries one poll outcome out of the IO block so the loop can decide whether to continue.
     */
    private sealed class PollResult {
        data class Ready(val identification: IdentificationResult) : PollResult()
        data object Processing : PollResult()
        data object NoAnimal : PollResult()
        data class Error(val error: IdentificationError) : PollResult()

        companion object {
            // 1000: finished, 1001: still processing, 1008/1009: no animal found
            fun from(status: Int, json: JSONArray): PollResult {
                // For 1000 the result list sits at json[1][0]["list"]; any missing level or wrong
                // type becomes ParseFailed, while errors thrown by parseResultList keep their own
                // type. Any status not listed becomes a NetworkError, which identify treats as
                // repeatable.
                return when (status) {
                    1000 -> {
                        try {
                            val data = json.getJSONArray(1)
                            val result = data.getJSONObject(0)
                            val list = result.getJSONArray("list")
                            val identification = parseResultList(list)
                            Ready(identification)
                        } catch (error: IdentificationError) {
                            Error(error)
                        } catch (error: Exception) {
                            Error(IdentificationError.ParseFailed)
                        }
                    }
                    1001 -> Processing
                    1008, 1009 -> NoAnimal
                    else -> Error(IdentificationError.NetworkError("Unknown status: $status"))
                }
            }
        }
    }

    companion object {
        private const val TAG = "DongniaoIdentification"
        private const val LOG_SNIPPET_LIMIT = 500

        /**
         * Picks the entry with the highest probability; each entry is an array holding a
         * probability and then a name string. Example: [[12.0,"a|b|c"],[87.5,"d|e|f"]] gives
         * speciesName e and confidence 0.875, because probabilities are divided by 100. Ties keep
         * the earlier entry because the comparison is strict, and a missing probability counts as
         * 0.0, which still beats the starting -1.0.
         */
        fun parseResultList(list: JSONArray): IdentificationResult {
            if (list.length() == 0) throw IdentificationError.ParseFailed

            var bestProb = -1.0
            var bestName = ""

            for (i in 0 until list.length()) {
                val item = list.getJSONArray(i)
                val prob = item.optDouble(0, 0.0)
                if (prob > bestProb) {
                    bestProb = prob
                    bestName = item.optString(1, "")
                }
            }

            // An empty best name, from a missing or empty string at index 1, also fails parsing.
            if (bestName.isEmpty()) throw IdentificationError.ParseFailed
            val parsedName = parseName(bestName)

            // Prefers the English name, then the Chinese name, then the raw string; an empty
            // segment counts as missing.
            val formattedName = parsedName.englishName?.ifEmpty { null } ?: parsedName.chineseName?.ifEmpty { null } ?: bestName

            return IdentificationResult(
                speciesName = formattedName,
                chineseName = parsedName.chineseName,
                latinName = parsedName.latinName,
                confidence = bestProb / 100.0,
                source = "dongniao",
                category = SpeciesCategory.BIRD,
            )
        }

        /**
         * Successful codes read inputStream and all others errorStream; errorStream can be null,
         * and that case yields an empty string rather than an exception.
         */
        private fun readResponseBody(connection: HttpURLConnection, statusCode: Int): String {
            val stream = if (statusCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            return stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        }

        /**
         * Collapses every whitespace run, newlines included, to one space so a reply fits on one
         * log line, then cuts it at 500 characters and appends an ellipsis; a 600-character body
         * logs as 500 characters plus "...".
         */
        private fun logSnippet(text: String): String {
            val singleLine = text.replace(Regex("\\s+"), " ").trim()
            return if (singleLine.length > LOG_SNIPPET_LIMIT) {
                "${singleLine.take(LOG_SNIPPET_LIMIT)}..."
            } else {
                singleLine
            }
        }

        /**
         * Splits on "|" into Chinese, English and Latin parts by position, and missing positions
         * are null. Example: "x|y" gives a null latinName, and a string without "|" fills only
         * chineseName. Segments after the third are dropped.
         */
        fun parseName(nameString: String): ParsedName {
            val parts = nameString.split("|")
            return ParsedName(
                chineseName = parts.getOrNull(0),
                englishName = parts.getOrNull(1),
                latinName = parts.getOrNull(2)
            )
        }

        data class ParsedName(
            val chineseName: String?,
            val englishName: String?,
            val latinName: String?
        )
    }

    /**
     * Scales down uniformly so the longer side equals maxSize, and never scales up. Example:
     * 2048x1536 gives scale min(0.25, 0.333, 1.0) = 0.25, so 512x384; a 300x200 bitmap is returned
     * as the same object. toInt truncates, so a side can come out one pixel shorter than exact
     * scaling gives.
     */
    private fun resizeBitmap(bitmap: Bitmap, maxSize: Int = 512): Bitmap {
        val scale = minOf(
            maxSize.toFloat() / bitmap.width,
            maxSize.toFloat() / bitmap.height,
            1.0f
        )
        if (scale >= 1.0f) return bitmap
        val newWidth = (bitmap.width * scale).toInt()
        val newHeight = (bitmap.height * scale).toInt()
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
    }

    /**
     * Compresses at quality 70; the resulting byte count is what the size check in
     * performIdentification measures.
     */
    private fun bitmapToJpeg(bitmap: Bitmap): ByteArray {
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream)
        return stream.toByteArray()
    }
}
