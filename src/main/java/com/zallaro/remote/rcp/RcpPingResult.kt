/*
 * Models a ping reply with optional protocol details.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

/**
 * Null defaults let decoding omit version and capabilities.
 */
@Serializable
data class RcpPingResult(
    val ok: Boolean,
    val protocolVersion: Int? = null,
    val capabilities: List<String>? = null,
)
