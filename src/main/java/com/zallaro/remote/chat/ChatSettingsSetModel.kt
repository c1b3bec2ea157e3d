/*
 * Passes a provider id and a model id unchanged to the view model's setModel.
 */
package com.zallaro.remote.chat

private class ChatSettingsSetModel(
    private val viewModel: ChatViewModel,
) : (String, String) -> Unit {
    override fun invoke(
        providerId: String,
        modelId: String,
    ) {
        viewModel.setModel(providerId, modelId)
    }
}
