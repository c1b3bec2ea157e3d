/*
 * Pairs replaceable known source ids with an insertion-ordered set of revealed ids.
 */
package com.zallaro.remote.chat

internal data class WorkExpansionState(
    var knownSourceIds: List<String>,
    val revealedSourceIds: LinkedHashSet<String>,
)
