/*
 * Pairs text content with a flag for whether it is markdown.
 */
package com.zallaro.remote.ui.components.chat

internal data class TextDoc(
    val content: String,
    val markdown: Boolean,
)
