package com.zallaro.remote.rcp

/**
 * Thrown when an image.preview.fetch response does not match the expected contract.
 */
class RcpPreviewProtocolException internal constructor(message: String) :
    RuntimeException("image.preview.fetch contract mismatch: $message")
