/*
 * Holds a token cap and tokens used over a duration in hours, with nullable start and expiry
 * strings.
 */
package com.zallaro.remote.data.account

data class AccountWindow(
    val durationHours: Double,
    val tokenCap: Double,
    val tokenUsed: Double,
    val startedAt: String?,
    val expiresAt: String?,
)
