/*
 * Serializable holder of required session and run identifier strings, read and written through
 * kotlinx.serialization.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class RunStartedParams(
    val sessionId: String,
    val runId: String,
)
