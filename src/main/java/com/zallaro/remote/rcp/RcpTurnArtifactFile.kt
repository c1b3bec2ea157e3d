/*
 * Serializable value holding a file's id, media type, size and version.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class RcpTurnArtifactFile(
    val fileId: String,
    val mediaType: String,
    val size: Long,
    val version: String,
)
