/*
 * Callable wrapper that asks the AccountViewModel to refresh account data whenever it is invoked.
 */
package com.zallaro.remote.settings

internal class AccountRefreshAction(
    private val accountViewModel: AccountViewModel,
) : () -> Unit {
    override fun invoke() { accountViewModel.refresh() }
}
