/*
 * Unchecked exception that keeps the unknown session id and also puts it in its message.
 */
package com.zallaro.remote.rcp

class RcpUnknownSessionException(
    val sessionId: String,
) : RuntimeException("Unknown session: $sessionId")
