/*
 * Runs the dismiss callback first, then hands the chosen option's id to the mode callback.
 */
package com.zallaro.remote.chat

internal class ModeOptionAction(
    private val onDismiss: () -> Unit,
    private val onMode: (String) -> Unit,
    private val option: ChatSettingOption
) : () -> Unit {
    override fun invoke() {
        onDismiss()
        onMode(option.id)
    }
}
