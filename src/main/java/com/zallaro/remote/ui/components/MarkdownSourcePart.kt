/*
 * Represents one source piece as plain markdown or display math, keeping LaTeX and raw text.
 */
package com.zallaro.remote.ui.components

sealed interface MarkdownSourcePart {
    data class Markdown(val source: String) : MarkdownSourcePart
    data class DisplayMath(val latex: String, val raw: String) : MarkdownSourcePart
}
