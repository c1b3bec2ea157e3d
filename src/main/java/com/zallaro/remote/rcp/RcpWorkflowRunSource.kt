/*
 * Serializable record of a workflow run's source: a required kind and four optional fields, each
 * defaulting to null.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class RcpWorkflowRunSource(
    val kind: String,
    val name: String? = null,
    val path: String? = null,
    val scriptHash: String? = null,
    val savedPath: String? = null,
)
