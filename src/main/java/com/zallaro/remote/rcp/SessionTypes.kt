/*
 * Checks a created session against the requested model and tool approval settings, throwing
 * IllegalStateException through error() on any mismatch; also supplies default permission options
 * and a display size check.
 */
package com.zallaro.remote.rcp

fun validateCreatedSessionModelSelection(
    session: SessionSummary,
    requestedProviderId: String?,
    requestedModelId: String?,
) {
    // Provider and model must be given together, so exactly one null fails.
    if ((requestedProviderId == null) != (requestedModelId == null)) {
        error("session.create_and_submit contract mismatch: requested model selection is incomplete")
    } else if (requestedProviderId != null && requestedModelId != null) {
        // When both were requested, the returned session must echo both.
        if (session.selectedProviderId != requestedProviderId || session.selectedModelId != requestedModelId) {
            error("session.create_and_submit contract mismatch: returned model does not match requested selection")
        }
    }
}

fun validateCreatedSessionToolApprovalMode(
    session: SessionSummary,
    requestedToolApprovalMode: String?,
) {
    // A null mode skips the check.
    if (requestedToolApprovalMode != null) {
        if (session.toolApprovalMode != requestedToolApprovalMode) {
            error("session.create_and_submit contract mismatch: returned tool approval mode does not match request")
        }
    }
}

fun defaultPermissionOptions(): List<PermissionOption> =
    listOf(
        PermissionOption("reject_once", "reject_once"),
        PermissionOption("allow_once", "allow_once"),
    )

/**
 * Both null means no geometry; otherwise both must be positive, so 0x600 or a lone width fails.
 */
fun hasValidRcpDisplayGeometry(width: Int?, height: Int?): Boolean =
    (width == null && height == null) || (width != null && height != null && width > 0 && height > 0)
