package com.zallaro.remote.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The OpenID userinfo reply; fetchUserInfo requires sub and trims the rest.
 */
@Serializable
internal data class UserInfoResponse(
    @SerialName("sub") val subject: String? = null,
    val uid: String? = null,
    val email: String? = null,
    @SerialName("email_verified") val emailVerified: Boolean? = null,
    val name: String? = null,
    @SerialName("preferred_username") val preferredUsername: String? = null,
    val picture: String? = null,
)
