/*
 * Serializable bundle of three flags, for toggling the provider, toggling models and refreshing.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class RemoteProviderActionSet(
    val canToggleProvider: Boolean,
    val canToggleModels: Boolean,
    val canRefresh: Boolean,
)
