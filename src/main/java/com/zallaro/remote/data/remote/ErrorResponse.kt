package com.zallaro.remote.data.remote

import kotlinx.serialization.Serializable

/**
 * The remote manager's error body; a body without code still decodes.
 */
@Serializable
internal data class ErrorResponse(
    val code: String? = null,
)
