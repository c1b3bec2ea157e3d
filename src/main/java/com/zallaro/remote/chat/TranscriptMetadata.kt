/*
 * Requires visibility, kind and owner strings; task id, status, reason and the JSON notice may be
 * null.
 */
package com.zallaro.remote.chat

import kotlinx.serialization.json.JsonObject

internal data class TranscriptMetadata(
    val visibility: String,
    val kind: String,
    val owner: String,
    val taskId: String?,
    val status: String?,
    val reason: String?,
    val notice: JsonObject?,
)
