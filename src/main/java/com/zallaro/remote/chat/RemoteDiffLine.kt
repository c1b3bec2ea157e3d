/*
 * One diff line, holding an id, its text, a kind, and old and new line numbers that may each be
 * null.
 */
package com.zallaro.remote.chat

data class RemoteDiffLine(
    val id: Int,
    val text: String,
    val kind: RemoteDiffLineKind,
    val oldLineNumber: Int?,
    val newLineNumber: Int?
)
