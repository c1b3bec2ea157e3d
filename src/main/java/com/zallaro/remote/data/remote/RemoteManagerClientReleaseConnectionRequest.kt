/*
 * Releases a connection through the remote manager by sending one authenticated JSON request and
 * decoding the reply as ReleaseConnectionResponse. The call blocks on the shared http client.
 * Logging goes through DebugNetworkLog, with timing started just before execution. Status 401, 403
 * and other failing codes are mapped to RemoteManagerError values, each code carrying the server's
 * error code when the body provides one.
 */
package com.zallaro.remote.data.remote

import com.zallaro.remote.DebugNetworkLog
import kotlin.io.use
import kotlinx.serialization.builtins.serializer
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun RemoteManagerClient.releaseConnectionRequest(
    body: Unit?,
    path: String,
    method: String,
): ReleaseConnectionResponse {
    // Only a non-null body is serialized; with null, the request goes out with no body and no
    // Content-Type.
    val encodedBody = body?.let { json.encodeToString(Unit.serializer(), it) }
    val requestBuilder = Request.Builder()
        .url(baseUrl.trimEnd(*charArrayOf()) + path)
        .header("Accept", "application/json")
        .header("Authorization", "Bearer $accessToken")
    val request = if (encodedBody == null) {
        requestBuilder.method(method, null).build()
    } else {
        requestBuilder
            .header("Content-Type", "application/json")
            .method(method, encodedBody.toRequestBody(mediaType))
            .build()
    }

    DebugNetworkLog.httpRequest("remote-manager", request, encodedBody)
    val started = System.nanoTime()

    return try {
        // The response is closed by use even when one of the branches below throws.
        http.newCall(request).execute().use { response ->
            val responseText = response.body?.string().orEmpty()
            DebugNetworkLog.httpResponse("remote-manager", response, responseText, DebugNetworkLog.elapsedMs(started))
            when {
                response.code == 401 -> throw RemoteManagerError.Unauthorized
                response.code == 403 -> {
                    // If the 403 body is not a readable ErrorResponse, the code defaults to
                    // forbidden.
                    val derivedErrorCode = runCatching {
                        json.decodeFromString(ErrorResponse.serializer(), responseText)
                    }.getOrNull()?.code ?: "forbidden"
                    throw RemoteManagerError.Forbidden(derivedErrorCode)
                }
                !response.isSuccessful -> {
                    val failure = runCatching {
                        json.decodeFromString(ErrorResponse.serializer(), responseText)
                    }.getOrNull()
                    // The delay is parsed from Retry-After as seconds, e.g. " 3 " trims to 3.0 and
                    // becomes 3000 ms; huge values are capped at Long.MAX_VALUE before conversion.
                    throw RemoteManagerError.Http(
                        response.code,
                        failure?.code ?: "http_error",
                        response.header("Retry-After")?.trim()?.toDoubleOrNull()
                            ?.takeIf { it >= 0 }
                            ?.let { (it * 1000).coerceAtMost(Long.MAX_VALUE.toDouble()).toLong() },
                    )
                }
            }
            // Success decoding happens only after every error branch above has been passed.
            json.decodeFromString(ReleaseConnectionResponse.serializer(), responseText)
        }
    } catch (error: Exception) {
        // Failures are logged with the request and elapsed milliseconds, then rethrown so callers
        // still see the original exception.
        DebugNetworkLog.httpFailure("remote-manager", request, error, DebugNetworkLog.elapsedMs(started))
        throw error
    }
}
