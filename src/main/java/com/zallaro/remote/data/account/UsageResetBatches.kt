/*
 * Groups usage reset batches into two lists, one for window, one for monthly full.
 */
package com.zallaro.remote.data.account

data class UsageResetBatches(
    val window: List<UsageResetBatch>,
    val monthlyFull: List<UsageResetBatch>,
)
