package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

/**
 * One changed file of a turn's file-history preview; only path and kind are required.
 */
@Serializable
data class RcpFileHistoryEntry(
    val path: String,
    val kind: String,
    val insertions: Int? = null,
    val deletions: Int? = null,
    val sizeBytes: Int? = null,
    val diff: String? = null,
    val diffTruncated: Boolean = false,
)
