/*
 * Plan name, status, price amount, currency and interval, plus start and end of the current and
 * last terms. Every field is nullable, and the term bounds are raw strings.
 */
package com.zallaro.remote.data.account

data class AccountPlan(
    val name: String?,
    val status: String?,
    val cancelAtPeriodEnd: Boolean?,
    val priceAmount: Double?,
    val priceCurrency: String?,
    val priceInterval: String?,
    val currentTermStart: String?,
    val currentTermEnd: String?,
    val lastTermStatus: String?,
    val lastTermStart: String?,
    val lastTermEnd: String?
)
