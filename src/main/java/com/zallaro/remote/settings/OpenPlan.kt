/*
 * Callable that opens the account's plan URL through the Compose UriHandler.
 */
package com.zallaro.remote.settings

import androidx.compose.ui.platform.UriHandler

internal class OpenPlan(
    private val accountViewModel: AccountViewModel,
    private val uriHandler: UriHandler,
) : () -> Unit {
    override fun invoke() {
                    // If planUrl returns null, let skips openUri and nothing opens.
                    accountViewModel.planUrl()?.let(uriHandler::openUri)
                }
}
