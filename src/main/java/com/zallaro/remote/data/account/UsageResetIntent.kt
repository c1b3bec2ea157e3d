/*
 * Serializable record of one reset request for a subscription, with an idempotency key; version
 * falls back to 1 when absent.
 */
package com.zallaro.remote.data.account

import kotlinx.serialization.Serializable

@Serializable
internal data class UsageResetIntent(
    val version: Int = 1,
    val principalKey: String,
    val subscriptionId: Int,
    val resetType: String,
    val idempotencyKey: String,
    val createdAt: String,
)
