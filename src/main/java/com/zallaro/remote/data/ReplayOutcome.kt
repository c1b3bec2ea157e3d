/*
 * Replay outcome kinds, each paired with a lowercase wireName string.
 */
package com.zallaro.remote.data

enum class ReplayOutcome(val wireName: String) {
    SUCCESS("success"),
    ERROR("error"),
    CANCELLED("cancelled"),
    STALE("stale")
}
