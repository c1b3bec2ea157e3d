/*
 * Kotlinx-serializable to-do entry whose status and priority are free-form strings, not enums.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class RcpToolTodoItem(
    val id: String,
    val content: String,
    val status: String,
    val priority: String,
)
