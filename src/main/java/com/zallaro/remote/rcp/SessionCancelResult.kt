/*
 * Serializable result holding one boolean field, ok, and nothing else.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class SessionCancelResult(val ok: Boolean)
