/*
 * Shared JSON setup that stores lists of message parts as text columns and reads them back.
 */
package com.zallaro.remote.data.db

import com.zallaro.remote.rcp.MessagePart
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

object DataJson {
    val json: Json =
        Json {
            // Parts are tagged by a "type" field. Unknown keys are skipped when decoding, and
            // default values are left out when encoding.
            classDiscriminator = "type"
            ignoreUnknownKeys = true
            encodeDefaults = false
        }

    private val partListSerializer = ListSerializer(MessagePart.serializer())

    fun encodeParts(parts: List<MessagePart>): String =
        json.encodeToString(partListSerializer, parts)

    fun decodeParts(contentJson: String): List<MessagePart> =
        json.decodeFromString(partListSerializer, contentJson)
}
