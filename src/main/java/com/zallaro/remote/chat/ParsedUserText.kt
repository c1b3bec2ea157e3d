/*
 * Pairs a text with its list of parsed marks.
 */
package com.zallaro.remote.chat

internal data class ParsedUserText(
    val marks: List<ParsedMark>,
    val text: String,
)
