/*
 * Holds one workflow agent's title, status, and its optional phase and last tool name.
 */
package com.zallaro.remote.chat

data class WorkflowAgentUi(
    val title: String,
    val status: String,
    val phase: String?,
    val lastToolName: String?
)
