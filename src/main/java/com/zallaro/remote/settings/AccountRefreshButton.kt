/*
 * Composable callable that draws a ghost-style DimButton with a localized label and sends its
 * click to an AccountRefreshAction.
 */
package com.zallaro.remote.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.zallaro.remote.ui.components.DimButton
import com.zallaro.remote.ui.components.DimButtonVariant
import com.zallaro.remote.ui.i18n.mobileString

internal class AccountRefreshButton(
    private val data: State<AccountDataState>,
    private val accountViewModel: AccountViewModel,
) : @Composable () -> Unit {
    /**
     * Reading data.value here ties the button to that state, so it stays disabled while either
     * refreshing or loading is true.
     */
    @Composable override fun invoke() { DimButton(
        text = mobileString("account.refresh"),
        onClick = AccountRefreshAction(accountViewModel),
        variant = DimButtonVariant.Ghost,
        enabled = !data.value.refreshing && !data.value.loading,
    ) }
}
