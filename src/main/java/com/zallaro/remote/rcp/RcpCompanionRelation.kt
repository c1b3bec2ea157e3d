/*
 * Serializable record of kind, tool-use id and presentation strings, all required and plain text.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class RcpCompanionRelation(
    val kind: String,
    val toolUseId: String,
    val presentation: String,
)
