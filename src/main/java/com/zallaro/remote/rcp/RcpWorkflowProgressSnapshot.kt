/*
 * Serializable progress snapshot pairing a run record with its logs and agent records;
 * currentPhase may be omitted and then decodes as null.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class RcpWorkflowProgressSnapshot(
    val run: RcpWorkflowRunRecord,
    val currentPhase: String? = null,
    val logs: List<RcpWorkflowLogEntry>,
    val agents: List<RcpWorkflowAgentRecord>,
)
