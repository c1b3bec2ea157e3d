/*
 * Holds one image preview fetch reply, pairing source file metadata with the preview's size, media
 * type and a base64 payload.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

/**
 * All fields are non-null with no defaults, so kotlinx.serialization requires every one of them
 * when decoding.
 */
@Serializable
data class ImagePreviewFetchResult(
    val fileId: String,
    val profile: String,
    val sourceVersion: String,
    val sourceMediaType: String,
    val sourceSize: Long,
    val sourceDigest: String,
    val previewVersion: String,
    val total: Long,
    val mediaType: String,
    val width: Int,
    val height: Int,
    val cropped: Boolean,
    val sourceAnimated: Boolean,
    val offset: Long,
    val base64: String,
    val eof: Boolean,
)
