package com.zallaro.remote.chat

/**
 * Keeps the last 48 characters; null is traced as "null".
 */
internal fun traceId(value: String?): String = value?.takeLast(48) ?: "null"

/**
 * Lists at most the first three ids.
 */
internal fun traceIds(values: Iterable<String>): String =
    values.take(3).joinToString(prefix = "[", postfix = "]") { traceId(it) }
