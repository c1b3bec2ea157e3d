package com.zallaro.remote.data

/** Next link in the cause chain walked when checking for a remote protocol failure. */
internal fun Throwable.protocolFailureCause(): Throwable? = cause
