/*
 * Holds the display-ready fields for one agent activity row and keeps the SubtaskTask it came from
 * as source.
 */
package com.zallaro.remote.chat

internal data class AgentActivityPresentationRow(
    val id: String,
    val name: String,
    val modelLabel: String?,
    val detail: String?,
    val externalAgentType: String?,
    val startedAt: String?,
    val stoppable: Boolean,
    val source: SubtaskTask,
)
