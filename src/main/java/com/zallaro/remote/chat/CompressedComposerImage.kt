/*
 * Private holder pairing compressed image bytes with a name and media type.
 */
package com.zallaro.remote.chat

private data class CompressedComposerImage(
    val data: ByteArray,
    val name: String,
    val mediaType: String,
)
