/*
 * Argument-free callback that calls stopRun on the view model each time it runs.
 */
package com.zallaro.remote.chat

private class StopRunAction(
    private val viewModel: ChatViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.stopRun()
    }
}
