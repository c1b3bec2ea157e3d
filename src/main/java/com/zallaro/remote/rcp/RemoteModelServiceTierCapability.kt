/*
 * Serializable record of whether service tiers are supported, with an optional default tier and
 * options list; both are null when omitted.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class RemoteModelServiceTierCapability(
    val supported: Boolean,
    val default: String? = null,
    val options: List<String>? = null,
)
