/*
 * Immutable snapshot of the account screen: usage and referral data with their errors, reset
 * batches and errors per reset type, in-progress flags, and a one-shot notice.
 */
package com.zallaro.remote.settings

import com.zallaro.remote.data.account.AccountReferral
import com.zallaro.remote.data.account.AccountUsage
import com.zallaro.remote.data.account.UsageResetBatch
import com.zallaro.remote.data.account.UsageResetType

/**
 * Loading, refreshing and applying flags are set and cleared by the view model around each
 * request.
 */
data class AccountDataState(
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val usage: AccountUsage? = null,
    val referral: AccountReferral? = null,
    val usageError: String? = null,
    val referralError: String? = null,
    val batchesLoading: UsageResetType? = null,
    val batches: Map<UsageResetType, List<UsageResetBatch>> = emptyMap(),
    val batchesError: Map<UsageResetType, String> = emptyMap(),
    val applying: UsageResetType? = null,
    val notice: AccountNotice? = null,
)
