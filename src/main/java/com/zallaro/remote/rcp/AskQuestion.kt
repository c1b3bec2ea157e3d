/*
 * Serializable question with header, text and options; missing flags decode as false, missing
 * options as an empty list.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class AskQuestion(
    val id: String,
    val header: String,
    val question: String,
    val multiSelect: Boolean = false,
    val allowCustomAnswer: Boolean = false,
    val options: List<AskOption> = emptyList(),
)
