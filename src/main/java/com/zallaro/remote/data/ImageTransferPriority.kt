/*
 * Three image transfer priorities, from interactive original to visible and background previews.
 */
package com.zallaro.remote.data

internal enum class ImageTransferPriority {
    InteractiveOriginal,
    VisiblePreview,
    BackgroundPreview,
}
