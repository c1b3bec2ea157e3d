/*
 * Serializable result holding optional text content, which is null when the field is absent.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class FileHistoryDiffResult(
    val content: String? = null
)
