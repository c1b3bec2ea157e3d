/*
 * Room row for one message that keeps its parts and optional metadata as JSON text through
 * DataJson. fromSnapshot turns a protocol snapshot into a row, and parts and metadata decode that
 * text again on every call.
 */
package com.zallaro.remote.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.zallaro.remote.rcp.MessagePart
import com.zallaro.remote.rcp.MessageSnapshot
import kotlinx.serialization.json.JsonElement

/**
 * The composite index serves the MessageDao queries that filter by session and sort by orderKey.
 */
@Entity(
    tableName = "messages",
    indices = [Index(value = ["sessionId", "orderKey"])],
)
data class MessageEntity(
    @PrimaryKey val messageId: String,
    val sessionId: String,
    val role: String,
    val orderKey: String,
    val createdAt: String,
    val updatedAt: String = createdAt,
    val workStartedAt: String? = null,
    val contentJson: String,
    val metadataJson: String? = null,
) {
    fun parts(): List<MessagePart> = DataJson.decodeParts(contentJson)

    fun metadata(): JsonElement? = metadataJson?.let { DataJson.json.parseToJsonElement(it) }

    companion object {
        /**
         * messageId defaults to the snapshot's id but can be overridden. A missing updatedAt falls
         * back to createdAt, matching the column default.
         */
        fun fromSnapshot(
            sessionId: String,
            snapshot: MessageSnapshot,
            messageId: String = snapshot.messageId,
        ): MessageEntity =
            MessageEntity(
                messageId = messageId,
                sessionId = sessionId,
                role = snapshot.role,
                orderKey = snapshot.orderKey,
                createdAt = snapshot.createdAt,
                updatedAt = snapshot.updatedAt ?: snapshot.createdAt,
                workStartedAt = snapshot.workStartedAt,
                contentJson = DataJson.encodeParts(snapshot.parts),
                metadataJson = snapshot.metadata?.let { DataJson.json.encodeToString(JsonElement.serializer(), it) },
            )
    }
}
