/*
 * Pairs a computer id with a generation; equality compares both fields.
 */
package com.zallaro.remote.data

data class ImagePreviewLinkLease(
    val computerId: String,
    val generation: Long
)
