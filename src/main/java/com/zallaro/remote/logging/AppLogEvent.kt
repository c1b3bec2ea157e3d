/*
 * Holds one log record: time, level, category, message, string metadata and an optional throwable.
 */
package com.zallaro.remote.logging

import java.time.Instant

internal data class AppLogEvent(
    val timestamp: Instant,
    val level: AppLogLevel,
    val category: String,
    val message: String,
    val metadata: Map<String, String>,
    val throwable: Throwable? = null,
)
