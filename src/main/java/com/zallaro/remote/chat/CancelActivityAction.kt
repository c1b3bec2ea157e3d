/*
 * Function object that passes a SubtaskTask straight to the view model's cancelActivity.
 */
package com.zallaro.remote.chat

private class CancelActivityAction(
    private val viewModel: ChatViewModel,
) : (SubtaskTask) -> Unit {
    override fun invoke(task: SubtaskTask) {
        viewModel.cancelActivity(task)
    }
}
