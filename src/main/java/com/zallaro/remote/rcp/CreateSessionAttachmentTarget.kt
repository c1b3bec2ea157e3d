/*
 * Serializable attachment target: a required client message id plus three fields defaulting to
 * null.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class CreateSessionAttachmentTarget(
    val clientMessageId: String,
    val endpointId: String? = null,
    val projectId: String? = null,
    val workspaceRootHash: String? = null,
)
