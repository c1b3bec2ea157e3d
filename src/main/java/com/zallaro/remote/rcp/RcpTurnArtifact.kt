/*
 * Kotlinx-serializable artifact record whose file part may be left out of the input and then
 * decodes as null.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class RcpTurnArtifact(
    val path: String,
    val name: String,
    val category: String,
    val state: String,
    val file: RcpTurnArtifactFile? = null,
)
