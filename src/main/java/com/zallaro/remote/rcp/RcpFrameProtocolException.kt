/*
 * Runtime exception for frame protocol errors that requires both a message and a cause.
 */
package com.zallaro.remote.rcp

class RcpFrameProtocolException(override val message: String, cause: Throwable) : RuntimeException(message, cause)
