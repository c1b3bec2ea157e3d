/*
 * Passes a model id and a nullable tier unchanged to the view model's setServiceTier.
 */
package com.zallaro.remote.chat

private class ChatSettingsSetServiceTier(
    private val viewModel: ChatViewModel,
) : (String, String?) -> Unit {
    override fun invoke(
        modelId: String,
        tier: String?,
    ) {
        viewModel.setServiceTier(modelId, tier)
    }
}
