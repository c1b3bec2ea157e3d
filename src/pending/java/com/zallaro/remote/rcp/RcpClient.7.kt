package com.zallaro.remote.rcp

import android.util.Base64
import java.io.ByteArrayOutputStream
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.serializer

class RcpClient(
    internal val v2Json: Json,
) {
    @Volatile
    private lateinit var state: ConnectionState

    suspend fun ping(): RcpPingResult = decode(
        RcpPingResult.serializer(),
        send("rcp.ping", encode(RcpPingParams())),
    )

    suspend fun fileHistoryDiff(
        sessionId: String,
        anchorMessageId: String,
        path: String,
    ): FileHistoryDiffResult = decode(
        FileHistoryDiffResult.serializer(),
        send(
            "file_history.diff",
            encode(
                FileHistoryDiffParams(
                    sessionId = sessionId,
                    anchorMessageId = anchorMessageId,
                    path = path,
                ),
            ),
        ),
    )

    suspend fun fileHistoryRewind(
        sessionId: String,
        anchorMessageId: String,
        mutationId: String,
        expectedRevision: Long,
    ): RcpFileHistoryMutationResult = validateFileHistoryMutationResult(
        decode(
            RcpFileHistoryMutationResult.serializer(),
            send(
                "file_history.rewind",
                encode(
                    FileHistoryMutationParams(
                        sessionId = sessionId,
                        anchorMessageId = anchorMessageId,
                        mutationId = mutationId,
                        expectedRevision = expectedRevision,
                    ),
                ),
            ),
        ),
    )

    suspend fun fileHistoryReapply(
        sessionId: String,
        anchorMessageId: String,
        mutationId: String,
        expectedRevision: Long,
    ): RcpFileHistoryMutationResult = validateFileHistoryMutationResult(
        decode(
            RcpFileHistoryMutationResult.serializer(),
            send(
                "file_history.reapply",
                encode(
                    FileHistoryMutationParams(
                        sessionId = sessionId,
                        anchorMessageId = anchorMessageId,
                        mutationId = mutationId,
                        expectedRevision = expectedRevision,
                    ),
                ),
            ),
        ),
    )

    /**
     * Pulls the whole file in 65536-byte requests and returns it only after a chunk reports eof,
     * so the full file is held in memory.
     */
    suspend fun fileFetch(sessionId: String, fileId: String): ByteArray {
        val output = ByteArrayOutputStream()
        var offset = 0L
        // Starts null for the first chunk. Each validation returns the state the next chunk is
        // checked against.
        var previousState: FileFetchValidationState? = null
        while (true) {
            val result = decode(
                FileFetchResult.serializer(),
                send(
                    "file.fetch",
                    encode(
                        FileFetchParams(
                            sessionId = sessionId,
                            fileId = fileId,
                            offset = offset,
                            limitBytes = 65536L,
                        ),
                    ),
                ),
            )
            // 87384 is the base64 length of a full 65536-byte chunk
            check(result.base64.length <= 87384) {
                "file.fetch returned an oversized base64 chunk"
            }
            val data = Base64.decode(result.base64, Base64.DEFAULT)
            // Runs before the bytes are written, so output never holds a chunk that failed
            // validation.
            previousState = validateFileFetchResponse(
                requestedFileId = fileId,
                requestedOffset = offset,
                result = result,
                decodedSize = data.size,
                state = previousState,
            )
            output.write(data)
            // Advances by decoded bytes, not base64 length. After two full chunks the next request
            // asks for offset 131072.
            offset += data.size.toLong()
            if (result.eof) return output.toByteArray()
        }
    }

    internal suspend fun fileFetchChunk(
        sessionId: String,
        fileId: String,
        offset: Long,
    ): ValidatedFileFetchChunk {
        val result = decode(
            FileFetchResult.serializer(),
            send(
                "file.fetch",
                encode(
                    FileFetchParams(
                        sessionId = sessionId,
                        fileId = fileId,
                        offset = offset,
                        limitBytes = 65536L,
                    ),
                ),
            ),
        )
        // Checked before decoding so an oversized payload is rejected without decoding it. 65536
        // bytes make 21846 base64 groups of 4, which is 87384 characters.
        check(result.base64.length <= 87384) {
            "file.fetch returned an oversized base64 chunk"
        }
        val data = Base64.decode(result.base64, Base64.DEFAULT)
        // State is null, so this chunk is checked without any link to earlier chunks. The caller
        // must supply the right offset.
        validateFileFetchResponse(
            requestedFileId = fileId,
            requestedOffset = offset,
            result = result,
            decodedSize = data.size,
            state = null,
        )
        return ValidatedFileFetchChunk(result, data)
    }

    internal suspend fun imagePreviewFetchChunk(
        sessionId: String,
        fileId: String,
        offset: Long,
        previewVersion: String,
    ): ValidatedImagePreviewChunk {
        // Server errors stay RcpRequestException so callers can still tell them apart. Any other
        // failure during the request or decode becomes RcpPreviewProtocolException.
        val result = try {
            decode(
                ImagePreviewFetchResult.serializer(),
                send(
                    "image.preview.fetch",
                    encode(
                        ImagePreviewFetchParams(
                            sessionId = sessionId,
                            fileId = fileId,
                            variant = "poster-v1",
                            offset = offset,
                            limitBytes = 65536L,
                            previewVersion = previewVersion,
                        ),
                    ),
                ),
            )
        } catch (error: RcpRequestException) {
            throw error
        } catch (error: Throwable) {
            throw RcpPreviewProtocolException(error.message ?: "malformed result")
        }
        // A failed length check and a base64 decode error both surface as the same protocol
        // exception.
        val data = runCatching {
            check(result.base64.length <= 87384)
            Base64.decode(result.base64, Base64.DEFAULT)
        }.getOrElse { throw RcpPreviewProtocolException("invalid base64 chunk") }
        validateImagePreviewFetchResponse(
            requestedFileId = fileId,
            requestedOffset = offset,
            requestedPreviewVersion = previewVersion,
            result = result,
            decodedSize = data.size,
        )
        return ValidatedImagePreviewChunk(result, data)
    }

    /**
     * The reified type lets the serializer come from v2Json's module, so serializers registered
     * there apply.
     */
    private inline fun <reified T> encode(value: T): JsonElement =
        v2Json.encodeToJsonElement(v2Json.serializersModule.serializer<T>(), value)

    internal fun <T> decode(serializer: DeserializationStrategy<T>, result: Any?): T {
        // A null or non-JSON result fails here with a clear message instead of a
        // ClassCastException.
        val element = requireNotNull(result as? JsonElement) {
            "RPC result was null or not a JSON element"
        }
        return v2Json.decodeFromJsonElement(serializer, element)
    }

    private fun <T> decodeProviderSettings(serializer: DeserializationStrategy<T>, result: Any?): T {
        val element = requireNotNull(result as? JsonElement) {
            "Provider settings RPC result was null or not a JSON element"
        }
        // Uses providerSettingsWireJson rather than v2Json, so these payloads follow that
        // instance's settings.
        return providerSettingsWireJson.decodeFromJsonElement(serializer, element)
    }

    private fun validateProviderSettingsFailure(error: RcpRequestException): RcpRequestException {
        // Throws if the error has no data. A payload that does not match
        // ProviderSettingsFailureData throws during decoding.
        val data = requireNotNull(error.data) { "Provider settings RPC error data is required" }
        // Decoded only to make sure the error data has the expected shape
        providerSettingsWireJson.decodeFromJsonElement(ProviderSettingsFailureData.serializer(), data)
        // The original error is returned unchanged once its data is confirmed to decode.
        return error
    }

    /**
     * Any decode failure yields null, so a malformed projection is treated as absent.
     */
    private fun decodeToolDisplay(element: JsonElement): RcpToolDisplayProjection? =
        runCatching {
            v2Json.decodeFromJsonElement(RcpToolDisplayProjection.serializer(), element)
        }.getOrNull()
}
