/*
 * Serializable plan edge in which from, to and kind are all required strings with no defaults.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class RcpWorkflowPlanEdge(
    val from: String,
    val to: String,
    val kind: String
)
