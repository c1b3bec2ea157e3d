/*
 * Holds one message's state as plain data: identifiers, role, content parts, an order key, string
 * timestamps and optional JSON metadata.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * kotlinx.serialization generates the encoder and decoder; fields defaulting to null may be absent
 * from decoded input.
 */
@Serializable
data class MessageSnapshot(
  val messageId: String,
  val clientMessageId: String? = null,
  val role: String,
  val parts: List<MessagePart>,
  val orderKey: String,
  val createdAt: String,
  val updatedAt: String? = null,
  val workStartedAt: String? = null,
  val metadata: JsonElement? = null,
)
