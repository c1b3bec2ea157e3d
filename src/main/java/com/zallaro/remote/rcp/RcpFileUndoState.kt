/*
 * Serializable undo state tied to an anchor message, carrying a status, a revision and its paths,
 * which default to empty.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class RcpFileUndoState(val anchorMessageId: String, val status: String, val revision: Long, val paths: List<String> = emptyList())
