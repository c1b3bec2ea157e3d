/*
 * Serializable workflow error payload that pairs a code string with a message.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class RcpWorkflowErrorPayload(
    val code: String,
    val message: String,
)
