/*
 * Groups two reset kinds of the same shape, one for windows and one monthly full.
 */
package com.zallaro.remote.data.account

data class AccountResets(
    val window: AccountResetKind,
    val monthlyFull: AccountResetKind,
)
