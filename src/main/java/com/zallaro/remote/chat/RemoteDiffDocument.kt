/*
 * Bundles a list of diff lines with a separate list of Int line ids.
 */
package com.zallaro.remote.chat

data class RemoteDiffDocument(
    val lines: List<RemoteDiffLine>,
    val hunkLineIds: List<Int>
)
