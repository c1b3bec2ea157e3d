/*
 * Runs the dismiss callback first, then forwards the provider and model ids unchanged to onModel.
 */
package com.zallaro.remote.chat

internal class ModelSelectAction(
    private val onDismiss: () -> Unit,
    private val onModel: (String, String) -> Unit
) : (String, String) -> Unit {
    override fun invoke(providerId: String, modelId: String) {
        onDismiss()
        onModel(providerId, modelId)
    }
}
