/*
 * Identifies a session file's image by version, media type and optional size.
 */
package com.zallaro.remote.ui.components.chat

internal data class RcpImageSourceIdentity(
    val sessionId: String,
    val fileId: String,
    val version: String?,
    val mediaType: String,
    val sizeBytes: Long?,
)
