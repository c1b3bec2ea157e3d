/*
 * Names two positions: before the first text, or after the existing parts.
 */
package com.zallaro.remote.data

internal enum class ThinkingMergePosition {
    BEFORE_FIRST_TEXT,
    AFTER_EXISTING_PARTS
}
