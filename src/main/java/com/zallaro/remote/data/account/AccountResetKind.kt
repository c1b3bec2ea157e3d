/*
 * Pairs an available count with the nearest expiry string, which may be null.
 */
package com.zallaro.remote.data.account

data class AccountResetKind(val availableCount: Int, val nearestExpiresAt: String?)
