/*
 * Unit totals, used and remaining amounts, an expiry string and window states; only the window
 * list is non-null.
 */
package com.zallaro.remote.data.account

data class AccountCredits(
    val totalUnits: Double?,
    val usedUnits: Double?,
    val remainingUnits: Double?,
    val expiresAt: String?,
    val windowStates: List<AccountWindow>
)
