/*
 * Pairs a file-fetch result with the raw bytes carried by that chunk.
 */
package com.zallaro.remote.rcp

data class ValidatedFileFetchChunk(
    val response: FileFetchResult,
    val bytes: ByteArray,
)
