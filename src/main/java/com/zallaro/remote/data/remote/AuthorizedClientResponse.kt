/*
 * Serializable response body wrapping one authorized client under an authorizedClient field.
 */
package com.zallaro.remote.data.remote

import kotlinx.serialization.Serializable

@Serializable
internal data class AuthorizedClientResponse(
    val authorizedClient: RemoteAuthorizedClient
)
