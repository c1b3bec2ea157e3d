/*
 * Serializable holder for one tool detail section; only lines is required, and the other fields
 * default to null.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class RcpToolDetailSection(
    val title: String? = null,
    val kind: String? = null,
    val lines: List<String>,
    val truncated: Boolean? = null,
    val todos: List<RcpToolTodoItem>? = null,
)
