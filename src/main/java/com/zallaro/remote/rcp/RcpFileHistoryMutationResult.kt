/*
 * Serializable mutation result holding restored and failed file lists, their counts as separate
 * fields that nothing here checks against list sizes, plus the undo state.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class RcpFileHistoryMutationResult(
    val mutationId: String,
    val filesRestoredCount: Int,
    val filesRestored: List<RcpFileHistoryMutationFile>,
    val filesFailedCount: Int,
    val filesFailed: List<RcpFileHistoryMutationFile>,
    val undoState: RcpFileUndoState,
)
