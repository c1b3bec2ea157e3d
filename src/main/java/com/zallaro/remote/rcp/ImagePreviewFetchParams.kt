/*
 * Carries the parameters for fetching an image preview by session, file, profile, offset and
 * length.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

/**
 * Because previewVersion has a null default, input without that field still decodes.
 */
@Serializable
data class ImagePreviewFetchParams(
    val sessionId: String,
    val fileId: String,
    val profile: String,
    val offset: Long,
    val length: Long,
    val previewVersion: String? = null
)
