/*
 * Serializable pairing of a SessionSummary with a runId string; SessionSummary must also be
 * serializable.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class SessionCreateAndSubmitResult(val session: SessionSummary, val runId: String)
