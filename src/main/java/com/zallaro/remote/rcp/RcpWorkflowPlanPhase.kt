/*
 * Serializable plan phase holding an id, a title, its agents and a parallel flag.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class RcpWorkflowPlanPhase(
    val id: String,
    val title: String,
    val agents: List<RcpWorkflowPlanAgent>,
    val parallel: Boolean,
)
