/*
 * Serializable wrapper around a list of SessionSummary entries, kept in list order.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class SessionListResult(val sessions: List<SessionSummary>)
