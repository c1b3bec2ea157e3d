/*
 * Talks to the upgrade service and stores the downloaded APK in the app cache, for callers that
 * use the AppUpgradeServing contract. check sends a JSON description of the app and device and
 * hands the response text to parseAppUpgradeResponse. download streams the bytes from
 * info.downloadUrl into a uniquely named .part file, reporting progress as it goes. It then
 * renames that file to .apk and returns it. Both calls run their blocking work on Dispatchers.IO,
 * and download honours coroutine cancellation both between reads and during a blocked read.
 */
package com.zallaro.remote.upgrade

import android.content.Context
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Android HTTP client for the upgrade check and the APK download into the app cache. The JVM
 * system property dimremote.upgrade.url, when set, replaces the check URL (a local stand-in).
 */
internal class AppUpgradeClient(
    private val context: Context,
    private val http: OkHttpClient = OkHttpClient(),
) : AppUpgradeServing {
    private val json = Json

    /** POSTs fixed metadata and blocks network/parsing on IO. */
    override suspend fun check(input: AppUpgradeRequest): AppUpgradeInfo? = withContext(Dispatchers.IO) {
        // A blank ABI fails with IllegalArgumentException before any request is built or sent.
        require(input.abi.isNotBlank()) { "device ABI is required" }
        // Package, platform, version, channel and version name are fixed literals, and only
        // locale, manufacturer, OS version, uid and ABI come from the request.
        val body = buildJsonObject {
            put("package_name", "com.zallaro.remote"); put("platform", "android")
            put("version_code", "16")
            put("channel", "archships"); put("locale", input.locale); put("os_name", input.manufacturer)
            put("os_version", input.osVersion); put("brand", input.manufacturer); put("uid", input.uid); put("abi", input.abi)
            put("version_name", "0.1.15")
        }
        val request = Request.Builder().url(System.getProperty("dimremote.upgrade.url") ?: "https://app-upgrade.example/upgrade/checkUpdate")
            .post(json.encodeToString(JsonObject.serializer(), body).toRequestBody(JSON_MEDIA_TYPE))
            .build()
        // use closes the response on every path, and a non-2xx status becomes an
        // AppUpgradeContractException rather than a parse attempt.
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw AppUpgradeContractException("upgrade HTTP ${response.code}")
            val text = response.body?.string()
                ?: throw AppUpgradeContractException("upgrade response body is required")
            // The parser's result, which may be null, is the value check returns.
            parseAppUpgradeResponse(text)
        }
    }

    /** Streams to a private .part file and renames it only after a non-empty check. */
    override suspend fun download(info: AppUpgradeInfo, onProgress: (Int?) -> Unit): File {
        // Set only after the rename succeeds, so the catch below deletes a published APK only if a
        // later step throws.
        var completedTarget: File? = null
        try {
            return withContext(Dispatchers.IO) {
                val directory = File(context.cacheDir, "update").also { dir ->
                    if (!dir.exists() && !dir.mkdirs()) error("failed to create update cache")
                    if (!dir.isDirectory) error("update cache is not a directory")
                }
                // A random token gives each download its own file names, so repeated or concurrent
                // downloads never overwrite one another's files.
                val token = UUID.randomUUID().toString()
                val partialFile = File(directory, "DimRemoteUpdate-$token.apk.part")
                val targetFile = File(directory, "DimRemoteUpdate-$token.apk")
                val request = Request.Builder().url(info.downloadUrl).get().build()
                val call = http.newCall(request)
                // Coroutine cancellation must interrupt a blocking socket read, not only the write after it returns.
                val cancellationRegistration = currentCoroutineContext().job.invokeOnCompletion { error ->
                    if (error is CancellationException) call.cancel()
                }
                try {
                    call.execute().use { response ->
                        if (!response.isSuccessful) error("APK download HTTP ${response.code}")
                        val body = response.body ?: error("APK response body is required")
                        // An unknown length (-1) or a zero length becomes null, and progress is
                        // then reported as null instead of a percentage.
                        val declaredLength = body.contentLength().takeIf { it > 0L }
                        body.byteStream().use { input ->
                            BufferedOutputStream(FileOutputStream(partialFile)).use { output ->
                                val buffer = ByteArray(DOWNLOAD_BUFFER_BYTES)
                                var downloadedBytes = 0L
                                while (true) {
                                    // Checked before every read, so a cancelled job stops the loop
                                    // at the next chunk.
                                    currentCoroutineContext().ensureActive()
                                    val count = input.read(buffer)
                                    if (count < 0) break
                                    output.write(buffer, 0, count)
                                    downloadedBytes += count
                                    // For example, 500,000 of 2,000,000 declared bytes gives
                                    // 500,000 × 100 / 2,000,000 = 50. The clamp keeps the value at
                                    // or below 100 if the server sends more bytes than it
                                    // declared.
                                    onProgress(
                                        declaredLength
                                            ?.let { ((downloadedBytes * 100L) / it).toInt().coerceIn(0, 100) },
                                    )
                                }
                            }
                        }
                    }
                    // Rechecked after the streams close, so a cancellation during the last read or
                    // the close never publishes the file.
                    currentCoroutineContext().ensureActive()
                    check(partialFile.isFile && partialFile.length() != 0L) { "downloaded APK is empty" }
                    check(partialFile.renameTo(targetFile)) { "failed to publish downloaded APK" }
                    completedTarget = targetFile
                    targetFile
                } finally {
                    // Detaches the handler from the caller's job, which outlives this download, so
                    // that job's later completion does not touch this call.
                    cancellationRegistration.dispose()
                    // After a successful rename this finds nothing to delete. On failure it
                    // removes the partial bytes.
                    partialFile.delete()
                }
            }
        } catch (error: Exception) {
            // Covers an exception thrown after the rename, such as a cancellation reported when
            // withContext resumes, so no finished APK is left orphaned.
            completedTarget?.delete()
            throw error
        }
    }

    private companion object {
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
        const val DOWNLOAD_BUFFER_BYTES = 8192
    }
}
