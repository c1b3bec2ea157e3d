/*
 * Handles a picked usage reset type by storing it in shared Compose state and then loading batches
 * for that type.
 */
package com.zallaro.remote.settings

import androidx.compose.runtime.MutableState
import com.zallaro.remote.data.account.UsageResetType

internal class SelectResetType(
    private val accountViewModel: AccountViewModel,
    private val resetType: MutableState<UsageResetType>,
) : (UsageResetType) -> Unit {
    override fun invoke(type: UsageResetType) {
                                    // The selection is stored before the load, and loadBatches
                                    // gets the same type that was just written.
                                    resetType.value = type
                                    accountViewModel.loadBatches(type)
                                }
}
