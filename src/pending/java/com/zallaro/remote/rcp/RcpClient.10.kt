package com.zallaro.remote.rcp

import com.zallaro.remote.DebugNetworkLog
import javax.crypto.SecretKey
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import okhttp3.WebSocket
import okio.ByteString.Companion.toByteString

class RcpClient(
    private val json: Json,
    private val keyExchange: KeyExchange
) {
    private var aesKey: SecretKey? = null

    @Volatile
    private var webSocket: WebSocket? = null

    private fun sendEncrypted(message: String) {
        // Fails with IllegalStateException until a key is set, so nothing is ever sent unencrypted
        // from here.
        val key = aesKey ?: error("AES key not established")
        val plain = message.toByteArray(Charsets.UTF_8)
        val encrypted = keyExchange.encrypt(key, plain)
        DebugNetworkLog.rcpFrame("tx", plain.size, encrypted.size)
        // If no socket is set, the frame is encrypted and logged but silently dropped.
        webSocket?.send(encrypted.toByteString())
    }

    private fun buildPairRequest(publicKey: String): String {
        val req = buildJsonObject {
            put("jsonrpc", JsonPrimitive("2.0"))
            // The pairing request always uses id 0.
            put("id", JsonPrimitive(0))
            put("method", JsonPrimitive("rcp.pair"))
            put("params", buildJsonObject {
                put("publicKey", JsonPrimitive(publicKey))
                put("capabilities", buildJsonArray {
                    add(JsonPrimitive("host_message_chunks_v1"))
                })
            })
        }
        return json.encodeToString(JsonObject.serializer(), req)
    }

    private fun buildRequest(id: Long, method: String, params: Any?): String {
        val req = buildJsonObject {
            put("jsonrpc", JsonPrimitive("2.0"))
            put("id", JsonPrimitive(id))
            put("method", JsonPrimitive(method))
            // A null params leaves the "params" member out entirely.
            if (params != null) put("params", paramsToJson(params))
        }
        return json.encodeToString(JsonObject.serializer(), req)
    }

    private fun paramsToJson(params: Any): JsonElement {
        return when (params) {
            is JsonElement -> params
            is Map<*, *> -> buildJsonObject {
                // Every map value is sent as a JSON string, so numbers and booleans arrive quoted,
                // and a null value becomes the text "null" rather than JSON null. Keys use
                // toString().
                params.forEach { (key, value) ->
                    put(key.toString(), JsonPrimitive(value?.toString() ?: "null"))
                }
            }
            else -> JsonPrimitive(params.toString())
        }
    }

    private enum class ConnectionState {
        DISCONNECTED, CONNECTING, PAIRING, CONNECTED
    }

}
