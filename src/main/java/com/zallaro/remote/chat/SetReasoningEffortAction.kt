/*
 * Forwards a model id, then an effort string, to the view model's setReasoningEffort.
 */
package com.zallaro.remote.chat

private class SetReasoningEffortAction(
    private val viewModel: ChatViewModel,
) : (String, String) -> Unit {
    override fun invoke(modelId: String, effort: String) {
        viewModel.setReasoningEffort(modelId, effort)
    }
}
