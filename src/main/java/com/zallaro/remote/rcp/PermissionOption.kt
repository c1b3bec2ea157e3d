/*
 * Defines a serializable permission option that pairs an id with a kind.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class PermissionOption(
    val id: String,
    val kind: String,
)
