/*
 * Forwards each invocation to the view model's retry, with no arguments.
 */
package com.zallaro.remote.settings

internal class RetryAction(
    private val viewModel: ProviderSettingsViewModel,
) : Function0<Unit> {
  override operator fun invoke() = viewModel.retry()
}
