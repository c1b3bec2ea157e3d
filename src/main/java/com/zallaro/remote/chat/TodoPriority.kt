package com.zallaro.remote.chat

/**
 * HIGH has ordinal zero, so natural enum ordering sorts the highest priority first.
 */
enum class TodoPriority { HIGH, MEDIUM, LOW }
