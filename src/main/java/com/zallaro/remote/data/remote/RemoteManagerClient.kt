/*
 * Exposes a remote manager HTTP API as suspend calls that check their arguments, send JSON with a
 * bearer token and turn failures into RemoteManagerError values. Each public method validates its
 * inputs with require, builds a path whose segments and query values are percent-encoded by path,
 * and hands off to one of two private request helpers. Those helpers run the blocking OkHttp call
 * on Dispatchers.IO, log the request, the response or the failure through DebugNetworkLog, map
 * error statuses, and decode the body into the reified result type. createConnection also checks
 * that the returned ticket matches what it asked for. The only state is the base URL, token and
 * client fixed at construction.
 */
package com.zallaro.remote.data.remote

import com.zallaro.remote.DebugNetworkLog
import com.zallaro.remote.rcp.RemoteConnectionTicket
import com.zallaro.remote.rcp.RemoteManagerKeyPair
import com.zallaro.remote.rcp.RemoteRouteHint
import com.zallaro.remote.rcp.requireX25519RawKey
import java.net.URLEncoder
import kotlin.ranges.coerceAtMost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Every request carries the same accessToken as a Bearer header, so using a different token means
 * building a new client.
 */
class RemoteManagerClient(
    internal val baseUrl: String,
    internal val accessToken: String,
    internal val http: OkHttpClient = OkHttpClient(),
) {
    /**
     * Unknown response fields are skipped, so the server can add fields without breaking decoding;
     * missing required fields still make decoding throw.
     */
    internal val json = Json { ignoreUnknownKeys = true }
    internal val mediaType = "application/json".toMediaType()

    suspend fun listDevices(identity: RemoteClientDeviceIdentity): List<RemoteManagerDeviceListItem> {
        require(identity.clientDeviceId.isNotBlank()) { "clientDeviceId is required" }
        // The query value is encoded by path, so for example an id of "a b" is sent as "a%20b".
        val path = "/v1/remote/devices?clientDeviceId=${path(identity.clientDeviceId)}"
        return request<DevicesResponse>("GET", path).devices
    }

    suspend fun listEndpointSessions(
        endpointId: String,
        identity: RemoteClientDeviceIdentity,
    ): RemoteManagerEndpointSessions {
        require(endpointId.isNotBlank()) { "endpointId is required" }
        require(identity.clientDeviceId.isNotBlank()) { "clientDeviceId is required" }
        val path = "/v1/remote/endpoints/${path(endpointId)}/sessions?clientDeviceId=${path(identity.clientDeviceId)}"
        // T is inferred from the return type, so the whole body decodes as
        // RemoteManagerEndpointSessions instead of being unwrapped from a response envelope as the
        // other calls do.
        return request("GET", path)
    }

    suspend fun createConnection(
        computerId: String,
        identity: RemoteClientDeviceIdentity,
        keyPair: RemoteManagerKeyPair,
        expectedHostPublicKey: String,
        initialRoute: RemoteRouteHint? = null,
    ): RemoteConnectionTicket {
        require(computerId.isNotBlank()) { "computerId is required" }
        require(identity.clientDeviceId.isNotBlank()) { "clientDeviceId is required" }
        // Both keys are checked before any network call, so a malformed key fails without
        // contacting the server.
        requireX25519PublicKey(keyPair.publicKeyB64, "clientPublicKey")
        requireX25519PublicKey(expectedHostPublicKey, "expectedHostPublicKey")
        val ticket = request<TicketResponse, CreateConnectionRequest>(
            method = "POST",
            path = "/v1/remote/connections",
            body = CreateConnectionRequest(
                computerId = computerId,
                clientDeviceId = identity.clientDeviceId,
                clientPublicKey = keyPair.publicKeyB64,
                initialRoute = initialRoute,
            ),
        ).ticket
        // Guards the server's reply: a ticket naming another computer, device or key throws
        // IllegalArgumentException here and is never returned to the caller.
        require(ticket.computerId == computerId && ticket.clientDeviceId == identity.clientDeviceId) {
            "ticket target mismatch"
        }
        require(ticket.clientPublicKey == keyPair.publicKeyB64) { "ticket clientPublicKey mismatch" }
        require(ticket.hostPublicKey == expectedHostPublicKey) { "ticket hostPublicKey mismatch" }
        return ticket
    }

    suspend fun releaseConnection(ticketId: String) {
        require(ticketId.isNotBlank()) { "ticketId is required" }
        val response = request<ReleaseConnectionResponse>(
            "DELETE",
            "/v1/remote/connections/${path(ticketId)}",
        )
        // A 2xx reply with ok set to false becomes IllegalArgumentException, which differs from
        // the RemoteManagerError raised for non-2xx statuses.
        require(response.ok) { "release connection failed" }
    }

    suspend fun claimPairIntent(
        pairCode: String,
        identity: RemoteClientDeviceIdentity,
    ): RemoteAuthorizedClient {
        require(pairCode.isNotBlank()) { "pairCode is required" }
        require(identity.clientDeviceId.isNotBlank()) { "clientDeviceId is required" }
        require(identity.clientDeviceName.isNotBlank()) { "clientDeviceName is required" }
        // Only these exact lowercase strings pass, so "Android" is rejected before any request is
        // sent.
        require(identity.platform in setOf("android", "ios", "web")) { "platform is invalid" }
        return request<AuthorizedClientResponse, ClaimPairIntentRequest>(
            method = "POST",
            path = "/v1/remote/pair-intents/${path(pairCode)}/claim",
            body = ClaimPairIntentRequest(
                clientDeviceId = identity.clientDeviceId,
                clientDeviceName = identity.clientDeviceName,
                platform = identity.platform,
            ),
        ).authorizedClient
    }

    /**
     * Variant without a request body, used for GET and DELETE. It is inline and reified so
     * decodeFromString knows T at each call site.
     */
    private suspend inline fun <reified T> request(method: String, path: String): T =
        withContext(Dispatchers.IO) {
            val builder = Request.Builder()
                .url("${baseUrl.trimEnd('/')}$path")
                .header("Accept", "application/json")
                .header("Authorization", "Bearer $accessToken")
            val request = builder.method(method, null).build()
            DebugNetworkLog.httpRequest("remote-manager", request, null)
            val startedNanos = System.nanoTime()
            try {
                val response = http.newCall(request).execute()
                response.use {
                    // The body is read fully before the status checks so that it can be logged and
                    // reused to parse errors; a missing body becomes "".
                    val body = it.body?.string().orEmpty()
                    DebugNetworkLog.httpResponse(
                        "remote-manager",
                        it,
                        body,
                        DebugNetworkLog.elapsedMs(startedNanos),
                    )
                    // 401 maps to Unauthorized without reading the body. 403 maps to Forbidden
                    // with the server's error code, or "forbidden" if the body is not
                    // ErrorResponse JSON. Any other non-2xx status maps to Http. A 2xx response
                    // falls through to decoding.
                    when {
                        it.code == 401 -> throw RemoteManagerError.Unauthorized
                        it.code == 403 -> {
                            val error = runCatching {
                                json.decodeFromString<ErrorResponse>(body)
                            }.getOrNull()
                            throw RemoteManagerError.Forbidden(error?.code ?: "forbidden")
                        }

                        !it.isSuccessful -> {
                            val error = runCatching {
                                json.decodeFromString<ErrorResponse>(body)
                            }.getOrNull()
                            // Retry-After is read only as numeric seconds: "1.5" gives 1500 ms,
                            // while negative values or a date form give null. Very large values
                            // are capped at Long.MAX_VALUE before conversion.
                            throw RemoteManagerError.Http(
                                status = it.code,
                                code = error?.code ?: "http_error",
                                retryAfterMillis = it.header("Retry-After")
                                    ?.trim()
                                    ?.toDoubleOrNull()
                                    ?.takeIf { seconds -> seconds >= 0 }
                                    ?.let { seconds ->
                                        (seconds * 1_000).coerceAtMost(Long.MAX_VALUE.toDouble()).toLong()
                                    },
                            )
                        }
                    }

                    // A 2xx body that does not fit T, including an empty one, throws from decoding
                    // and reaches the catch below.
                    json.decodeFromString(body)
                }
            } catch (err: Exception) {
                // Any Exception raised inside the try, mapped errors and decode failures included,
                // is logged with its elapsed time and then rethrown unchanged.
                DebugNetworkLog.httpFailure(
                    "remote-manager",
                    request,
                    err,
                    DebugNetworkLog.elapsedMs(startedNanos),
                )
                throw err
            }
        }

    /**
     * Variant with a body. Its status mapping and decoding match the body-less variant, and it
     * adds JSON encoding of B.
     */
    private suspend inline fun <reified T, reified B> request(
        method: String,
        path: String,
        body: B,
    ): T = withContext(Dispatchers.IO) {
        // A null body yields a request with no body and no Content-Type. The encoded text is also
        // passed to the request log.
        val bodyText = if (body != null) json.encodeToString<B>(body) else null
        val builder = Request.Builder()
            .url("${baseUrl.trimEnd('/')}$path")
            .header("Accept", "application/json")
            .header("Authorization", "Bearer $accessToken")
        val request = if (bodyText == null) {
            builder.method(method, null).build()
        } else {
            // Content-Type is set explicitly here, in addition to the media type carried by the
            // request body.
            builder.header("Content-Type", "application/json")
                .method(method, bodyText.toRequestBody(mediaType))
                .build()
        }
        DebugNetworkLog.httpRequest("remote-manager", request, bodyText)
        val startedNanos = System.nanoTime()
        try {
            val response = http.newCall(request).execute()
            response.use {
                val text = it.body?.string().orEmpty()
                DebugNetworkLog.httpResponse(
                    "remote-manager",
                    it,
                    text,
                    DebugNetworkLog.elapsedMs(startedNanos),
                )
                when {
                    it.code == 401 -> throw RemoteManagerError.Unauthorized
                    it.code == 403 -> {
                        val error = runCatching {
                            json.decodeFromString<ErrorResponse>(text)
                        }.getOrNull()
                        throw RemoteManagerError.Forbidden(error?.code ?: "forbidden")
                    }

                    !it.isSuccessful -> {
                        val error = runCatching {
                            json.decodeFromString<ErrorResponse>(text)
                        }.getOrNull()
                        throw RemoteManagerError.Http(
                            status = it.code,
                            code = error?.code ?: "http_error",
                            retryAfterMillis = it.header("Retry-After")
                                ?.trim()
                                ?.toDoubleOrNull()
                                ?.takeIf { seconds -> seconds >= 0 }
                                ?.let { seconds ->
                                    (seconds * 1_000).coerceAtMost(Long.MAX_VALUE.toDouble()).toLong()
                                },
                        )
                    }
                }

                json.decodeFromString(text)
            }
        } catch (err: Exception) {
            DebugNetworkLog.httpFailure(
                "remote-manager",
                request,
                err,
                DebugNetworkLog.elapsedMs(startedNanos),
            )
            throw err
        }
    }

    /**
     * URLEncoder does form encoding, which turns a space into "+". Replacing "+" afterwards is
     * still correct because a literal "+" has already become "%2B": "a+b c" becomes "a%2Bb+c" and
     * then "a%2Bb%20c".
     */
    private fun path(value: String): String =
        URLEncoder.encode(value, Charsets.UTF_8.name()).replace("+", "%20")

    /**
     * Passes the value and the field label straight to requireX25519RawKey, which does the actual
     * check.
     */
    private fun requireX25519PublicKey(value: String, field: String) {
        requireX25519RawKey(value, field)
    }
}
