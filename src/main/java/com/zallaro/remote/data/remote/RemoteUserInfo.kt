/*
 * Describes a user's profile as a serializable record in which only the subject field is required.
 */
package com.zallaro.remote.data.remote

import kotlinx.serialization.Serializable

/**
 * Every field but subject defaults to null, so a body missing those keys still decodes.
 */
@Serializable
data class RemoteUserInfo(
    val subject: String,
    val uid: String? = null,
    val email: String? = null,
    val emailVerified: Boolean? = null,
    val name: String? = null,
    val preferredUsername: String? = null,
    val picture: String? = null,
)
