/*
 * Turns decrypted host message bytes into JSON objects and reassembles messages that the host
 * splits across "rcp.chunk" notifications. Other messages pass through unchanged. The first
 * successful reply to request 0 records whether the host offered the chunk capability, and chunks
 * are accepted only after that. The transfer id, expected size and buffer persist across decode
 * calls until the last chunk completes the message, so chunks must arrive in order. Rule
 * violations in chunk handling surface as Failure.
 */
package com.zallaro.remote.rcp

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

class RcpHostMessageDecoder {
    class Failure : IllegalStateException("Invalid remote message transfer")

    /**
     * True between the first chunk of a transfer and its completion.
     */
    val hasPendingMessage: Boolean get() = transferId != null

    private var enabled = false
    private var negotiated = false
    private var transferId: String? = null
    private var totalBytes = 0
    private var buffer = ByteArrayOutputStream()
    fun decode(plaintext: ByteArray): JsonObject? {
        // The size check runs before parsing: 1048544 bytes pass, and 1048545 bytes throw.
        if (plaintext.size + 32 > 1048576) throw Failure()
        val obj = parse(plaintext); val method = obj["method"] as? JsonPrimitive
        if (method?.content != "rcp.chunk") {
            // A non-chunk message arriving mid-transfer is rejected.
            if (hasPendingMessage) throw Failure(); val result = obj["result"] as? JsonObject
            // The successful reply to request 0 announces whether chunked host messages are supported
            if (!negotiated && obj["id"].let { it is JsonPrimitive && it.longOrNull == 0L } && obj["error"] == null && (result?.get("ok") as? JsonPrimitive)?.booleanOrNull == true) {
                // The capabilities array must contain the exact string CAPABILITY; without it,
                // chunking stays off.
                enabled = (result?.get("capabilities") as? JsonArray)?.any { it is JsonPrimitive && it.isString && it.content == CAPABILITY } == true
                // This is set even when chunking is off, so later replies to id 0 cannot change
                // the outcome.
                negotiated = true
            }
            return obj
        }
        // Every exception from chunk handling becomes Failure.
        return try {
            decodeChunk(obj)
        } catch (e: Exception) { throw Failure() }
    }

    private fun decodeChunk(obj: JsonObject): JsonObject? {
        // Chunks must be notifications without an id.
        require(enabled && obj["id"] == null) { "Unnegotiated remote chunks" }
        val p = obj["params"] as? JsonObject ?: error("Missing chunk metadata")
        val id = string(p["transferId"]); val offset = integer(p["offset"]); val total = integer(p["totalBytes"]); val data = string(p["data"])
        // Transfer id up to 80 bytes, message up to 16 MiB, Base64 data for at most 128 KiB per chunk
        require(id.isNotEmpty() && id.toByteArray().size <= 80 && total in 1..16777216 && offset in 0..total && data.length <= 174764) { "Invalid chunk bounds" }
        val chunk = Base64.getDecoder().decode(data)
        // Re-encoding rejects non-canonical Base64. A chunk must fit the remaining space: with
        // total 200000 and offset 131072, at most 68928 bytes are allowed.
        require(chunk.isNotEmpty() && chunk.size <= 131072 && chunk.size <= total - offset && Base64.getEncoder().encodeToString(chunk) == data) { "Invalid chunk bytes" }
        // The first chunk fixes the transfer id and total size for the rest of the transfer.
        if (!hasPendingMessage) { require(offset == 0) { "Missing first chunk" }; transferId = id; totalBytes = total }
        // The offset must equal the bytes received so far, which rules out gaps, overlaps or
        // interleaved transfers.
        require(transferId == id && totalBytes == total && offset == buffer.size()) { "Out of order chunk" }
        buffer.write(chunk)
        // Null tells the caller that more chunks are needed.
        if (buffer.size() != totalBytes) return null
        val message = buffer.toByteArray()
        // State is reset before parsing, so a malformed assembled message still leaves room for a
        // new transfer.
        transferId = null; totalBytes = 0; buffer = ByteArrayOutputStream()
        val decoded = parse(message)
        require((decoded["method"] as? JsonPrimitive)?.content != "rcp.chunk") { "Nested chunks" }
        return decoded
    }

    /**
     * Strict UTF-8 decoding makes malformed bytes throw instead of being replaced.
     */
    private fun parse(bytes: ByteArray): JsonObject = Json.parseToJsonElement(Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString()).jsonObject
    private fun string(value: JsonElement?) = (value as? JsonPrimitive)?.takeIf { it.isString }?.content ?: error("Expected chunk string")
    /**
     * Quoted numbers and values outside the Int range are rejected.
     */
    private fun integer(value: JsonElement?) = (value as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull ?: error("Expected chunk integer")

    companion object { const val CAPABILITY = "host_message_chunks_v1"; const val TERMINAL_ERROR = -32016 }
}
