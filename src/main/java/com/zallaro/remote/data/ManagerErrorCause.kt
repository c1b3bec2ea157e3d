package com.zallaro.remote.data

/** Next link in the cause chain searched for a manager error during remote ticket recovery. */
internal fun Throwable.managerErrorCause(): Throwable? = cause
