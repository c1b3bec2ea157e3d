/*
 * Groups an attachment's id, name, media type and raw bytes together.
 */
package com.zallaro.remote.rcp

data class OutgoingAttachment(
    val id: String,
    val name: String,
    val mediaType: String,
    val data: ByteArray,
)
