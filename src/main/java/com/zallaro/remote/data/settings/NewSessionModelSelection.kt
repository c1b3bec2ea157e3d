/*
 * A provider and model pair, stored as JSON once per endpoint.
 */
package com.zallaro.remote.data.settings

import kotlinx.serialization.Serializable

@Serializable
data class NewSessionModelSelection(
    val providerId: String,
    val modelId: String,
)
