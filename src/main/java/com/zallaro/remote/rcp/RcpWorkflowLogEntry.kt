/*
 * Serializable record pairing a log message with its creation timestamp string.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class RcpWorkflowLogEntry(
    val createdAt: String,
    val message: String
)
