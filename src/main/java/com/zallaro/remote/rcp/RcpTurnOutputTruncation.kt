/*
 * Serializable counts of items dropped from turn output; the undo-path count defaults to zero when
 * absent.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class RcpTurnOutputTruncation(
    val artifactsOmitted: Int,
    val affectedPathsOmitted: Int,
    val previewFilesOmitted: Int,
    val undoPathsOmitted: Int = 0,
)
