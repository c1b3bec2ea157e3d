/*
 * A fun interface, so a function reference such as elapsedRealtime can serve directly.
 */
package com.zallaro.remote.data

fun interface RemoteMonotonicClock { fun nowMillis(): Long }
