/*
 * Passes a model id and a reasoning effort unchanged to the view model's setReasoningEffort.
 */
package com.zallaro.remote.chat

private class ChatSettingsSetEffort(
    private val viewModel: ChatViewModel,
) : (String, String) -> Unit {
    override fun invoke(
        modelId: String,
        effort: String,
    ) {
        viewModel.setReasoningEffort(modelId, effort)
    }
}
