/*
 * Serializable result that carries only a single Boolean ok field.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class AskResponseResult(
    val ok: Boolean,
)
