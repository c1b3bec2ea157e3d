/*
 * Holds account credits and resets after a reset, plus replayed flag and timestamp.
 */
package com.zallaro.remote.data.account

data class UsageResetApplyResult(
    val credits: AccountCredits,
    val resets: AccountResets,
    val replayed: Boolean,
    val appliedAt: String,
)
