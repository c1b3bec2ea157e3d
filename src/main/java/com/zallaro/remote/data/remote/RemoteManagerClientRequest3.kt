/*
 * Sends one authenticated JSON request through the client's HTTP client on the IO dispatcher and
 * decodes the reply as T. The optional body is serialized, then the call is logged, timed and
 * executed. A 401, a 403 or any other failure status becomes a RemoteManagerError, and a success
 * decodes to T. Any exception inside the call is logged as a failure and rethrown.
 */
package com.zallaro.remote.data.remote

import com.zallaro.remote.DebugNetworkLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.serializer
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

private suspend inline fun <reified B, reified T> RemoteManagerClient.request3(
    body: B?,
    path: String,
    method: String,
): T = withContext(Dispatchers.IO) {
    // A null body means no payload; the serializer comes from the module, so contextual
    // serializers registered there apply to B.
    val bodyJson = body?.let { json.encodeToString(json.serializersModule.serializer<B>(), it) }
    // trimEnd drops trailing slashes, so a base ending "v1/" plus path "/items" yields "v1/items".
    val request = Request.Builder()
        .url(baseUrl.trimEnd('/') + path)
        .header("Accept", "application/json")
        .header("Authorization", "Bearer $accessToken")
        .apply {
            if (bodyJson == null) {
                method(method, null)
            } else {
                header("Content-Type", "application/json")
                method(method, bodyJson.toRequestBody(mediaType))
            }
        }
        .build()
    DebugNetworkLog.httpRequest("remote-manager", request, bodyJson)
    val started = System.nanoTime()
    try {
        // execute blocks, hence Dispatchers.IO; use closes the response once the body text is
        // read.
        http.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            DebugNetworkLog.httpResponse("remote-manager", response, text, DebugNetworkLog.elapsedMs(started))
            // 401 and 403 are tested before isSuccessful, which is false for both; unparsable
            // error bodies fall back to the default codes.
            when {
                response.code == 401 -> throw RemoteManagerError.Unauthorized
                response.code == 403 -> {
                    val error = runCatching { json.decodeFromString<ErrorResponse>(text) }.getOrNull()
                    throw RemoteManagerError.Forbidden(error?.code ?: "forbidden")
                }
                !response.isSuccessful -> {
                    val error = runCatching { json.decodeFromString<ErrorResponse>(text) }.getOrNull()
                    // Retry-After is given in seconds; converted to milliseconds
                    val retryAfterMs = response.header("Retry-After")
                        ?.trim()
                        ?.toDoubleOrNull()
                        ?.takeIf { it >= 0 }
                        ?.let { (it * 1000).coerceAtMost(Long.MAX_VALUE.toDouble()).toLong() }
                    // A header of "2.5" gives 2500; a negative value or an HTTP date gives null.
                    throw RemoteManagerError.Http(response.code, error?.code ?: "http_error", retryAfterMs)
                }
                else -> json.decodeFromString<T>(text)
            }
        }
    } catch (error: Exception) {
        // Decode errors and RemoteManagerError throws also reach here, so they are logged, then
        // rethrown unchanged.
        DebugNetworkLog.httpFailure("remote-manager", request, error, DebugNetworkLog.elapsedMs(started))
        throw error
    }
}
