/*
 * Holds one nullable retry string, with value equality as a data class.
 */
package com.zallaro.remote.ui.components.chat

data class ImageAccessibilityActionLabels(
    val retry: String?,
)
