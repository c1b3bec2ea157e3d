/*
 * Serializable reply reporting only whether a steer request was accepted.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class SessionSteerResult(
    val accepted: Boolean,
)
