/*
 * Serializable plan agent record in which id and label are required, while prompt, provider and
 * model may be omitted and then default to null.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class RcpWorkflowPlanAgent(
    val id: String,
    val label: String,
    val prompt: String? = null,
    val providerId: String? = null,
    val modelId: String? = null
)
