/*
 * Builds the QR code icon from three corner squares and four lower-right marks.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

internal val QrCodeIcon: (ImageVector.Builder.() -> Unit) = {
    line(QrCodePath1)
    line(QrCodePath2)
    line(QrCodePath3)
    line(QrCodePath4)
    line(QrCodePath5)
    line(QrCodePath6)
    line(QrCodePath7)
}
