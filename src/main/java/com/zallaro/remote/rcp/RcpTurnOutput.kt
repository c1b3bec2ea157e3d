/*
 * Holds one turn's finalized output, including its artifacts, affected paths and optional preview,
 * undo and truncation details, as a serializable value.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

/**
 * Decoding fills in the declared defaults when coverage, preview, undoState or truncation are
 * missing; every other field must be present.
 */
@Serializable
data class RcpTurnOutput(
    val version: Int,
    val revision: Long,
    val runId: String,
    val anchorMessageId: String,
    val renderAfterMessageId: String,
    val finalizedAt: String,
    val coverage: String = "legacy_unspecified",
    val artifacts: List<RcpTurnArtifact>,
    val affectedPaths: List<String>,
    val preview: RcpFileHistoryPreview? = null,
    val undoState: RcpFileUndoState? = null,
    val truncation: RcpTurnOutputTruncation? = null,
)
