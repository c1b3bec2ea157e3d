/*
 * Holds an image source as a kotlinx-serializable record in which only type and mediaType are
 * required.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

/**
 * Because the other fields default to null, decoding accepts input that leaves them out.
 */
@Serializable
data class ImageSourceWire(
    val type: String,
    val mediaType: String,
    val data: String? = null,
    val url: String? = null,
    val fileId: String? = null,
    val size: Long? = null,
    val version: String? = null,
    val displayWidth: Int? = null,
    val displayHeight: Int? = null,
)
