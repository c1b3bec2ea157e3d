/*
 * Holds one parsed mark: its number, locator, selector, URL, optional text label and notes.
 */
package com.zallaro.remote.chat

internal data class ParsedMark(
    val number: Int,
    val locator: String,
    val selector: String,
    val url: String,
    val textLabel: String?,
    val notes: List<String>,
)
