package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

/**
 * Attachment metadata, referenced by its upload id.
 */
@Serializable
data class RemoteAttachmentRef(
    val uploadId: String,
    val name: String,
    val mediaType: String,
    val size: Long,
)
