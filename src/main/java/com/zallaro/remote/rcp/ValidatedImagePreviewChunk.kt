/*
 * Pairs an image-preview fetch result with the raw bytes carried by that chunk.
 */
package com.zallaro.remote.rcp

data class ValidatedImagePreviewChunk(
    val response: ImagePreviewFetchResult,
    val bytes: ByteArray,
)
