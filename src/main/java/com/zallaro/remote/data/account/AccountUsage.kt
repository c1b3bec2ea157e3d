/*
 * Combines a required resets value with a nullable plan, credits and subscription id.
 */
package com.zallaro.remote.data.account

data class AccountUsage(
    val plan: AccountPlan?,
    val credits: AccountCredits?,
    val resets: AccountResets,
    val subscriptionId: Int?,
)
