/*
 * Serializable pair of session and run identifiers, both required non-null strings, for
 * kotlinx.serialization.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class RunEndedParams(
    val sessionId: String,
    val runId: String,
)
