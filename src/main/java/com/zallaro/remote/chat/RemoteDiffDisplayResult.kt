package com.zallaro.remote.chat

/** Diff text prepared for display, with its original UTF-8 size and whether it was truncated. */
data class RemoteDiffDisplayResult(
    val text: String,
    val originalUtf8Bytes: Int,
    val truncated: Boolean,
)
