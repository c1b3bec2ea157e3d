/*
 * Holds one agent's state within a workflow run as a serializable record, keeping status and
 * timestamps as plain strings and any error as a nested payload.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

/**
 * Decoding fails if agentId, workflowRunId, title, status or updatedAt is absent; every other
 * field defaults to null.
 */
@Serializable
data class RcpWorkflowAgentRecord(
    val agentId: String,
    val workflowRunId: String,
    val title: String,
    val phase: String? = null,
    val providerId: String? = null,
    val modelId: String? = null,
    val status: String,
    val childSessionId: String? = null,
    val childRunId: String? = null,
    val startedAt: String? = null,
    val updatedAt: String,
    val completedAt: String? = null,
    val lastToolName: String? = null,
    val error: RcpWorkflowErrorPayload? = null,
)
