package com.zallaro.remote.rcp

import kotlinx.serialization.json.JsonObject

/**
 * Thrown when the RCP request returns a non-OK status code.
 */
class RcpRequestException(
    val code: Int,
    message: String,
    val data: JsonObject? = null,
    /**
     * Optional session-load failure description; null when absent.
     */
    val sessionLoadFailure: String? = null,
) : RuntimeException("RPC error $code: $message")
