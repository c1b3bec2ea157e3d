/*
 * Describes a failed image transfer: representation, retryability, message, optional code and JSON
 * data.
 */
package com.zallaro.remote.data

import kotlinx.serialization.json.JsonObject

data class ImageTransferFailure(
    val representation: ImageRepresentation,
    val retryable: Boolean,
    val message: String,
    val code: Int? = null,
    val data: JsonObject? = null,
)
