package com.zallaro.remote.rcp

/**
 * Thrown when `session.steer` could not be dispatched.
 */
class RcpSteerPreDispatchException internal constructor(
    cause: Throwable,
) : RuntimeException("session.steer was not dispatched: ${cause.message}", cause)
