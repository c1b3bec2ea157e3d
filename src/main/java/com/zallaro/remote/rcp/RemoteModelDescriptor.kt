/*
 * Describes a model with a required id and name, plus optional display name and capability
 * details.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

/**
 * The null defaults let decoding accept input that omits the optional fields.
 */
@Serializable
data class RemoteModelDescriptor(
	val id: String,
	val name: String,
	val displayName: String? = null,
	val reasoning: RemoteModelReasoningCapability? = null,
	val serviceTier: RemoteModelServiceTierCapability? = null,
)
