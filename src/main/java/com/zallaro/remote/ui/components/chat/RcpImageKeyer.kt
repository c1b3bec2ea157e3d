/*
 * Builds Coil's cache key so images differ by session, file, version and expected size.
 */
package com.zallaro.remote.ui.components.chat

import coil.key.Keyer
import coil.request.Options

internal object RcpImageKeyer : Keyer<RcpImageData> {
    override fun key(data: RcpImageData, options: Options): String =
        "rcp-image:${data.sessionId}:${data.fileId}:${data.version.orEmpty()}:${data.expectedSize ?: "unknown"}"
}
