/*
 * Serializable reasoning support of a remote model; fields other than supported default to null
 * when absent.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class RemoteModelReasoningCapability(
    val supported: Boolean,
    val toggleable: Boolean? = null,
    val mode: String? = null,
    val effort: String? = null,
    val effortOptions: List<String>? = null,
)
