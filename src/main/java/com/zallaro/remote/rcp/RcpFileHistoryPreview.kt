/*
 * Serializable preview that wraps one list of file-history entries.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class RcpFileHistoryPreview(
    val files: List<RcpFileHistoryEntry>,
)
