/*
 * Pairs markdown source parts with a string-to-string inline math map.
 */
package com.zallaro.remote.ui.components

data class PreparedMarkdownMath(
    val parts: List<MarkdownSourcePart>,
    val inlineMath: Map<String, String>,
)
