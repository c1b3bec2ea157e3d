package com.zallaro.remote.data

/** Next link in the cause chain walked when mapping a link-unavailable reason. */
internal fun Throwable.linkUnavailableCause(): Throwable? = cause
