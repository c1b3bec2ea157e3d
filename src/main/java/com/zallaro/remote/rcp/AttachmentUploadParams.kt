package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

/**
 * One chunk of an attachment upload, with its bytes carried as base64.
 */
@Serializable
data class AttachmentUploadParams(
    val sessionId: String? = null,
    val createSession: CreateSessionAttachmentTarget? = null,
    val uploadId: String? = null,
    val name: String,
    val mediaType: String,
    val size: Long,
    val offset: Long,
    val base64: String,
    val eof: Boolean,
)
