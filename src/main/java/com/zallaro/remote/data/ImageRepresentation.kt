/*
 * Names the two forms an image can take: preview or original.
 */
package com.zallaro.remote.data

enum class ImageRepresentation {
    Preview,
    Original
}
