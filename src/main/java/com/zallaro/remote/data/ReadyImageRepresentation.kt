/*
 * Holds an image file with its media type, size, digest, optional dimensions, and crop and
 * animation flags.
 */
package com.zallaro.remote.data

import java.io.File

data class ReadyImageRepresentation(
    val file: File,
    val mediaType: String,
    val size: Long,
    val digest: String,
    val width: Int? = null,
    val height: Int? = null,
    val cropped: Boolean = false,
    val sourceAnimated: Boolean = false,
)
