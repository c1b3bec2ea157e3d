package com.zallaro.remote.ui.components

/** A highlighted token span of [kind] from [start] to [end]. */
data class CodeHighlightSpan(
    val start: Int,
    val end: Int,
    val kind: CodeTokenKind,
) {
    /**
     * Empty spans (end == start) are allowed. Negative or reversed ranges throw
     * IllegalArgumentException.
     */
    init {
        require(start >= 0) { "CodeHighlightSpan.start must be >= 0" }
        require(end >= start) { "CodeHighlightSpan.end must be >= start" }
    }
}
