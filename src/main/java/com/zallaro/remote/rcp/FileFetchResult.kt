/*
 * Serializable data class carrying a file id, total, media type, base64-encoded content and an eof
 * flag.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class FileFetchResult(
    val fileId: String,
    val total: Long,
    val mediaType: String,
    val base64: String,
    val eof: Boolean,
)
