/*
 * Referral flags and counts are non-null, while the affiliate code and invite URL may be null.
 */
package com.zallaro.remote.data.account

data class AccountReferral(
    val enabled: Boolean,
    val eligible: Boolean,
    val affCode: String?,
    val invitedCount: Int,
    val paidCount: Int,
    val inviterRebateBp: Int,
    val inviteeRebateBp: Int,
    val inviteUrl: String?
)
