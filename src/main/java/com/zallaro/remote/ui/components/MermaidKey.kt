/*
 * Value key combining diagram source with four theme color ints.
 */
package com.zallaro.remote.ui.components

internal data class MermaidKey(
    val source: String,
    val background: Int,
    val foreground: Int,
    val primary: Int,
    val border: Int
)
