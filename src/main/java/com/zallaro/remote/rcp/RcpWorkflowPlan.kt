/*
 * Serializable workflow plan holding phases and edges; description defaults to null when omitted.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class RcpWorkflowPlan(
    val name: String,
    val description: String? = null,
    val confidence: String,
    val phases: List<RcpWorkflowPlanPhase>,
    val edges: List<RcpWorkflowPlanEdge>
)
