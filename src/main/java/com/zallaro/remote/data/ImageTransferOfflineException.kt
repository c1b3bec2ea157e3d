/*
 * An IllegalStateException subtype carrying only a message, so callers can catch it by type.
 */
package com.zallaro.remote.data

internal class ImageTransferOfflineException(message: String) : IllegalStateException(message)
