/*
 * Bundles text with a map of string expressions, a color int and a font size.
 */
package com.zallaro.remote.ui.components

internal data class InlineMathBinding(
    val text: String,
    val expressions: Map<String, String>,
    val color: Int,
    val fontSize: Float
)
