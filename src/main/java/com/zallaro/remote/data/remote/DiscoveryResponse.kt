package com.zallaro.remote.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The OpenID discovery document; issuer and userinfo_endpoint may be absent.
 */
@Serializable
internal data class DiscoveryResponse(
    val issuer: String? = null,
    @SerialName("authorization_endpoint") val authorizationEndpoint: String,
    @SerialName("token_endpoint") val tokenEndpoint: String,
    @SerialName("revocation_endpoint") val revocationEndpoint: String,
    @SerialName("userinfo_endpoint") val userInfoEndpoint: String? = null,
)
