/*
 * Serializable record of an upload's id, next offset and completion flag.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class AttachmentUploadResult(
    val uploadId: String,
    val nextOffset: Long,
    val complete: Boolean,
)
