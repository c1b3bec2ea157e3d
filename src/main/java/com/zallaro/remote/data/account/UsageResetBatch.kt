/*
 * Describes one grant's remaining amount, expiry string, scope, optional subscription and source.
 */
package com.zallaro.remote.data.account

data class UsageResetBatch(
    val grantId: Int,
    val remaining: Int,
    val expiresAt: String,
    val scopeType: String,
    val subscriptionId: Int?,
    val sourceType: String,
)
