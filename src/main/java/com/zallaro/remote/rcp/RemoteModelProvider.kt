/*
 * Serializable record of a remote model provider: its identity, enabled flag, status text, enabled
 * model ids and model descriptors.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class RemoteModelProvider(
    val id: String,
    val name: String,
    val enabled: Boolean,
    val status: String,
    val enabledModelIds: List<String>,
    val models: List<RemoteModelDescriptor>,
)
