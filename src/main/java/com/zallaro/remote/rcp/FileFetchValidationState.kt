/*
 * Holds only a total and a media type, and is not marked serializable.
 */
package com.zallaro.remote.rcp

data class FileFetchValidationState(
    val total: Long,
    val mediaType: String,
)
