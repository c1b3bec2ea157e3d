/*
 * Describes one subtask: id, title, status and step are required, kind defaults to "subagent", and
 * every other field defaults to null.
 */
package com.zallaro.remote.chat

data class SubtaskTask(
    val id: String,
    val kind: String = "subagent",
    val title: String,
    val status: String,
    val step: String,
    val agentName: String? = null,
    val taskTitle: String? = null,
    val taskId: String? = null,
    val modelLabel: String? = null,
    val externalAgentType: String? = null,
    val startedAt: String? = null,
    val content: String? = null,
)
