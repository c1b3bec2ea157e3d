/*
 * Four log levels; declaration order sets their ordinal order.
 */
package com.zallaro.remote.logging

internal enum class AppLogLevel {
    DEBUG,
    INFO,
    WARN,
    ERROR,
}
