package com.zallaro.remote.data

/** Next link in the cause chain walked when deciding on remote ticket recovery. */
internal fun Throwable.recoveryCause(): Throwable? = cause
