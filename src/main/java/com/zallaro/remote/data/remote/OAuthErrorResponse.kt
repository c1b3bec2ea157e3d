/*
 * Serializable OAuth error body whose optional error field decodes as null when absent.
 */
package com.zallaro.remote.data.remote

import kotlinx.serialization.Serializable

@Serializable
internal data class OAuthErrorResponse(
    val error: String? = null,
)
