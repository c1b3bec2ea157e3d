/*
 * Describes a request for one file's range, given as offset and length, within a session.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class FileFetchParams(
    val sessionId: String,
    val fileId: String,
    val offset: Long,
    val length: Long,
)
