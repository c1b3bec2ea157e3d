/*
 * Holds one context reference: its source, text, and optional selected text and comment.
 */
package com.zallaro.remote.chat

internal data class ContextReferenceMetadata(
    val source: String,
    val text: String,
    val selectedText: String?,
    val comment: String?
)
