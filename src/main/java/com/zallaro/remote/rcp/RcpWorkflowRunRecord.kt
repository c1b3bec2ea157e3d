package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * One workflow run record.
 */
@Serializable
data class RcpWorkflowRunRecord(
    val workflowRunId: String,
    val workflowName: String,
    val status: String,
    val source: RcpWorkflowRunSource,
    val startedAt: String,
    val updatedAt: String,
    val completedAt: String? = null,
    val sourceRunId: String? = null,
    val sourceToolCallId: String? = null,
    val result: JsonElement? = null,
    val error: RcpWorkflowErrorPayload? = null,
    val outline: RcpWorkflowPlan? = null,
)
