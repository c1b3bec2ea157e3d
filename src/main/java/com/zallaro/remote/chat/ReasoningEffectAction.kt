/*
 * Binds a model id and an effort value so that invoking the action calls onReasoning with both.
 */
package com.zallaro.remote.chat

internal class ReasoningEffectAction(private val onReasoning: (String, String) -> Unit, private val selectedModelId: String, private val effort: String) : () -> Unit {
    override fun invoke() = onReasoning(selectedModelId, effort)
}
