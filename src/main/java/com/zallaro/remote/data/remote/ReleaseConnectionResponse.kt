/*
 * Serializable reply with one required ok flag; decoding fails when ok is missing.
 */
package com.zallaro.remote.data.remote

import kotlinx.serialization.Serializable

@Serializable
internal data class ReleaseConnectionResponse(
    val ok: Boolean,
)
