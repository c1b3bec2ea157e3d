/*
 * Defines a serializable result that carries a single boolean, ok.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class OkResult(
    val ok: Boolean,
)
