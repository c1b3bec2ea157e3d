/*
 * Serializable parameters whose four fields have no defaults, so decoding fails if any is missing.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class FileHistoryMutationParams(
    val sessionId: String,
    val anchorMessageId: String,
    val mutationId: String,
    val expectedRevision: Long
)
