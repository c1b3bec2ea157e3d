package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

/**
 * A single entry in a task's activity feed.
 */
@Serializable
data class RemoteActivitySnapshot(
    val kind: String,
    val id: String,
    val label: String? = null,
    val agentName: String? = null,
    val taskTitle: String? = null,
    val taskId: String? = null,
    val content: String? = null,
    val status: String,
    val startedAt: String? = null,
    val endedAt: String? = null,
    val modelLabel: String? = null,
    val externalAgentType: String? = null
)
