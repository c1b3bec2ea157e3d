package com.zallaro.remote.settings

private class RefreshAccount(
    private val accountViewModel: AccountViewModel,
) : () -> Unit {
    /**
     * Same behaviour as RetryRefresh: both just call accountViewModel.refresh().
     */
    override fun invoke() { accountViewModel.refresh() }
}
