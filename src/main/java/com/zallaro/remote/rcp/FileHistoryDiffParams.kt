/*
 * Serializable parameters naming a session id, an anchor message id and a file path.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class FileHistoryDiffParams(
    val sessionId: String,
    val anchorMessageId: String,
    val path: String,
)
