/*
 * Identifies the species in a Bitmap by asking a remote chat-completions model and turning its
 * JSON reply into an IdentificationResult. identify calls performIdentification, which works in
 * this order: scale the image down, encode it as base64 JPEG, build the request body, POST it over
 * HttpURLConnection, read choices[0].message.content, and pass that text to parseResponse. Any
 * failure that is not an IdentificationError becomes NetworkError, and identify retries only that
 * error, once, after a delay. parseResponse and extractJSON sit in the companion object and hold
 * no state, so they can be called without an instance.
 */
package com.draritro.birdy.service.identification

import android.graphics.Bitmap
import android.util.Base64
import android.util.Log
import com.draritro.birdy.model.SpeciesCategory
import com.draritro.birdy.util.SecretsManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * apiKey is sent as a Bearer token on every request and is not checked for emptiness here.
 */
class LLMIdentificationService(
    private val apiKey: String = SecretsManager.arkAPIKey
) : BirdIdentificationService {

    companion object {
        private const val TAG = "LLMIdentification"

        /**
         * 解析 LLM 返回的文本 JSON（供外部调用）。
         *
         * 输入：[content] LLM 返回的 message.content 文本
         * 输出：解析后的识别结果
         * 错误：ParseFailed / NoAnimalDetected
         */
        fun parseResponse(content: String): IdentificationResult {
            val jsonString = extractJSON(content)

            val json = try {
                JSONObject(jsonString)
            } catch (_: Exception) {
                throw IdentificationError.ParseFailed
            }

            // 检查错误类型
            val errorType = json.optString("error")
            // optString gives "" when the key is absent. Any error value other than these two is
            // ignored, and parsing goes on.
            if (errorType in listOf("no_animal_detected", "no_bird_detected")) {
                throw IdentificationError.NoAnimalDetected
            }

            val englishName = json.optString("englishName", "")
            // englishName is the only required field, because it becomes speciesName.
            if (englishName.isEmpty()) {
                throw IdentificationError.ParseFailed
            }

            // confidence 归一化到 0~1
            // LLM 可能返回 0~1 或 0~100，统一到 0~1
            var confidence = json.optDouble("confidence", 0.0)
            // Missing confidence stays 0.0. A reply of 95.0 becomes 0.95, while 0.8 and exactly
            // 1.0 are kept as they are.
            if (confidence > 1.0) {
                confidence /= 100.0
            }

            // category 转为 SpeciesCategory 枚举
            val categoryStr = json.optString("category", "bird").lowercase()
            // A missing category defaults to "bird", so it maps to BIRD. Matching ignores case,
            // and any other value, such as "plant", maps to UNKNOWN.
            val category = when (categoryStr) {
                "bird" -> SpeciesCategory.BIRD
                "other" -> SpeciesCategory.OTHER
                else -> SpeciesCategory.UNKNOWN
            }

            // 中文名优先 chineseName，缺失时回退到 name 字段
            val chineseName = json.optString("chineseName", "").ifEmpty {
                val fallback = json.optString("name", "")
                // An empty fallback becomes null, so the result never holds "" for chineseName.
                if (fallback.isEmpty()) null else fallback
            }
            // An empty or missing latinName is stored as null.
            val latinName = json.optString("latinName", "").ifEmpty { null }

            return IdentificationResult(
                speciesName = englishName,
                chineseName = chineseName,
                latinName = latinName,
                confidence = confidence,
                source = "llm",
                category = category
            )
        }

        /** 从 markdown 代码块或裸 JSON 中提取 JSON 字符串 */
        private fun extractJSON(content: String): String {
            var trimmed = content.trim()
            // This unwraps a reply only when it begins with a fence. For example,
            // "```json\n{...}\n```" becomes "{...}". Text before the fence, or JSON inside prose,
            // is returned unchanged, and JSONObject then fails with ParseFailed.
            if (trimmed.startsWith("```")) {
                val lines = trimmed.lines()
                // 去掉第一行（```json）和最后一行（```）
                trimmed = lines.drop(1).dropLast(1).joinToString("\n")
            }
            return trimmed
        }
    }

    private val endpoint = "https://ark.cn-beijing.volces.com/api/v3/chat/completions"
    private val model = "doubao-seed-2-0-lite-260428"
    private val retryDelayMs = 2000L

    override suspend fun identify(bitmap: Bitmap): IdentificationResult {
        return try {
            performIdentification(bitmap)
        } catch (_: IdentificationError.NetworkError) {
            // 仅在网络错误时重试一次
            Log.i(TAG, "Network error, retrying after ${retryDelayMs}ms...")
            // Exceptions from this second call propagate, so there are at most two attempts in
            // total.
            delay(retryDelayMs)
            performIdentification(bitmap)
        }
    }

    private suspend fun performIdentification(bitmap: Bitmap): IdentificationResult =
        withContext(Dispatchers.IO) {
            // 上传前下采样：长边压到 512px
            val uploadBitmap = resizeBitmap(bitmap, 512)
            val base64Image = bitmapToBase64(uploadBitmap)
            // estimateJpegSize compresses the image a second time, and that work serves only this
            // log line.
            Log.i(TAG, "Sending identification request (~${estimateJpegSize(uploadBitmap)} bytes, resized from ${bitmap.width}x${bitmap.height})")
            val requestBody = buildRequestBody(base64Image)

            val conn = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Authorization", "Bearer $apiKey")
                setRequestProperty("Content-Type", "application/json")
                doOutput = true
            }

            try {
                // The body must be written before responseCode is read, because reading
                // responseCode sends the request.
                conn.outputStream.use { it.write(requestBody.toByteArray()) }

                val responseCode = conn.responseCode
                // Every non-200 status, including authorization failures, becomes NetworkError, so
                // identify retries it.
                if (responseCode != 200) {
                    val errorBody = conn.errorStream?.bufferedReader()?.use { it.readText() } ?: "(unreadable)"
                    Log.e(TAG, "API error: HTTP $responseCode — $errorBody")
                    throw IdentificationError.NetworkError("HTTP $responseCode")
                }

                val responseText = conn.inputStream.bufferedReader().use { it.readText() }
                Log.i(TAG, "API response: HTTP $responseCode, ${responseText.length} chars")
                val response = JSONObject(responseText)

                // A missing or empty choices array throws JSONException. The generic catch reports
                // it as NetworkError, so it also triggers a retry.
                val content = response
                    .getJSONArray("choices")
                    .getJSONObject(0)
                    .getJSONObject("message")
                    .getString("content")

                val result = parseResponse(content)
                Log.i(TAG, "Identified: ${result.speciesName} (confidence: ${result.confidence})")
                return@withContext result
            } catch (e: IdentificationError) {
                throw e // 业务错误直接抛出，不重试
            } catch (e: Exception) {
                throw IdentificationError.NetworkError(e.message ?: "Unknown error")
            } finally {
                // disconnect runs on success and on every failure path.
                conn.disconnect()
            }
        }

    /**
     * 构建 OpenAI 兼容的 multi-modal request body。
     *
     * 结构：
     * ```json
     * {
     *   "model": "...",
     *   "messages": [
     *     {
     *       "role": "user",
     *       "content": [
     *         { "type": "text", "text": "..." },
     *         { "type": "image_url", "image_url": { "url": "data:image/jpeg;base64,..." } }
     *       ]
     *     }
     *   ]
     * }
     * ```
     */
    private fun buildRequestBody(base64Image: String): String {
        val textPart = JSONObject().apply {
            put("type", "text")
            // The sample confidence of 95.0 invites a 0–100 scale, which is why parseResponse
            // rescales values above 1.
            put("text", """
                Identify the species in this image.
                - If it is a bird, return the species name, category "bird"
                - If it is another living organism (animal, plant, fungus, etc.), return the species name (species level, e.g. "Domestic Cat" not breed name, "Cherry Blossom" not cultivar), category "other"
                - If no identifiable species is detected, return: {"error":"no_animal_detected"}
                - The chineseName must be in Simplified Chinese, not Traditional Chinese
                - The chineseName should only contain the common species name, without gender, age, subspecies, or morphological descriptions
                Return in this JSON format:
                {"chineseName":"中文名","englishName":"English Name","latinName":"Scientific Name","confidence":95.0,"category":"bird"}
                Possible category values: bird, other
            """.trimIndent())
        }

        val imagePart = JSONObject().apply {
            put("type", "image_url")
            put("image_url", JSONObject().apply {
                // The jpeg media type matches the JPEG format that bitmapToBase64 produces.
                put("url", "data:image/jpeg;base64,$base64Image")
            })
        }

        val userMessage = JSONObject().apply {
            put("role", "user")
            put("content", JSONArray().apply {
                put(textPart)
                put(imagePart)
            })
        }

        return JSONObject().apply {
            put("model", model)
            put("messages", JSONArray().apply {
                put(userMessage)
            })
        }.toString()
    }

    private fun resizeBitmap(original: Bitmap, maxDim: Int = 512): Bitmap {
        // For a 2000x1000 image, scale is min(0.256, 0.512, 1) = 0.256, giving 512x256. For a
        // 400x300 image, scale is capped at 1, so the original is returned. toInt truncates, so
        // fractional sizes round down.
        val scale = minOf(maxDim.toFloat() / original.width, maxDim.toFloat() / original.height, 1.0f)
        if (scale >= 1.0f) return original
        val w = (original.width * scale).toInt()
        val h = (original.height * scale).toInt()
        return Bitmap.createScaledBitmap(original, w, h, true)
    }

    /** 估算 JPEG 上传字节数（仅用于日志） */
    private fun estimateJpegSize(bitmap: Bitmap): Int {
        val out = java.io.ByteArrayOutputStream()
        // Quality 70 matches bitmapToBase64, so the estimate reflects the raw JPEG bytes. The
        // base64 text actually sent is about a third larger.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out)
        return out.size()
    }

    private fun bitmapToBase64(bitmap: Bitmap): String {
        val out = java.io.ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out)
        val bytes = out.toByteArray()
        // NO_WRAP keeps line breaks out of the data URL embedded in the JSON body.
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }
}
