/*
 * Holds an image reference that reads and writes JSON via ImageSourceSerializer, and throws
 * IllegalArgumentException from init when its display geometry is rejected.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable(with = ImageSourceSerializer::class)
data class ImageSource(
    val type: String,
    val mediaType: String,
    val data: String? = null,
    val url: String? = null,
    val fileId: String? = null,
    val size: Long? = null,
    val version: String? = null,
    val displayWidth: Int? = null,
    val displayHeight: Int? = null
) {
    init {
        require(hasValidRcpDisplayGeometry(displayWidth, displayHeight)) {
            "displayWidth and displayHeight must be positive integers and appear together"
        }
        // Only displayWidth is tested here, so a displayHeight given alone passes this line and
        // rests on the pair check above.
        require(displayWidth == null || type == "file") {
            "display geometry is only valid for file image sources"
        }
    }
}
