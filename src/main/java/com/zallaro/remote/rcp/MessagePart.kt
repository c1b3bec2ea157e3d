/*
 * Models the content of a message as a closed set of six part kinds, so a `when` over MessagePart
 * can be exhaustive. Fields with defaults may be left out of a payload and still decode.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * One content part of a message. Subtypes are tagged by the "type" field (DataJson sets
 * classDiscriminator = "type").
 */
@Serializable
sealed class MessagePart {
    @Serializable
    @SerialName("text")
    data class Text(val text: String) : MessagePart()

    @Serializable
    @SerialName("thinking")
    data class Thinking(val thinking: String) : MessagePart()

    /**
     * input stays a raw JsonElement, so any JSON shape passes through unchanged.
     */
    @Serializable
    @SerialName("tool_use")
    data class ToolUse(
        val id: String,
        val name: String,
        val input: JsonElement,
        val display: RcpToolDisplayProjection? = null,
    ) : MessagePart()

    /**
     * content and structuredContent are kept as raw JSON; isError is null when the payload omits
     * it.
     */
    @Serializable
    @SerialName("tool_result")
    data class ToolResult(
        val toolUseId: String,
        val content: JsonElement,
        val isError: Boolean? = null,
        val structuredContent: JsonElement? = null,
        val display: RcpToolDisplayProjection? = null,
    ) : MessagePart()

    @Serializable
    @SerialName("image")
    data class Image(
        val source: ImageSource,
        val companion: RcpCompanionRelation? = null,
    ) : MessagePart()

    @Serializable
    @SerialName("file")
    data class File(
        val fileId: String,
        val name: String,
        val mediaType: String,
        val size: Long,
        val version: String? = null,
        val companion: RcpCompanionRelation? = null,
    ) : MessagePart()
}
