/*
 * Identifies one cached image file with its expected type and size.
 */
package com.zallaro.remote.ui.components.chat

data class RcpImageData(
    val sessionId: String,
    val fileId: String,
    val version: String?,
    val mediaType: String,
    val expectedSize: Long?,
)
