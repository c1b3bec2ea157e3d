/*
 * Callable retry action that starts the same AccountViewModel refresh as AccountRefreshAction.
 */
package com.zallaro.remote.settings

internal class RetryRefresh(
    private val accountViewModel: AccountViewModel,
) : () -> Unit {
    override fun invoke() { accountViewModel.refresh() }
}
