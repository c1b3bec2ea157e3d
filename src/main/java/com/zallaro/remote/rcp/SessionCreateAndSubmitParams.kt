/*
 * Holds a required message plus optional identifiers, mode, model, reasoning, approval and
 * attachment choices for kotlinx.serialization, with every other field defaulting to null.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

/**
 * Because these fields have defaults, decoding accepts input that omits them, and encoding skips
 * null defaults unless the Json instance enables encodeDefaults.
 */
@Serializable
data class SessionCreateAndSubmitParams(
    val message: String,
    val endpointId: String? = null,
    val projectId: String? = null,
    val workspaceRootHash: String? = null,
    val clientMessageId: String? = null,
    val currentModeId: String? = null,
    val goalObjective: String? = null,
    val selectedProviderId: String? = null,
    val selectedModelId: String? = null,
    val reasoningEffort: String? = null,
    val toolApprovalMode: String? = null,
    val attachments: List<RemoteAttachmentRef>? = null,
)
