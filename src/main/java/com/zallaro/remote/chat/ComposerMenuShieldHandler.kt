/*
 * Writes the shielded flag into shared Compose state, which recomposes whatever reads that state.
 */
package com.zallaro.remote.chat

import androidx.compose.runtime.MutableState

private class ComposerMenuShieldHandler(
    private val composerMenuInteractionShielded: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(shielded: Boolean) {
        composerMenuInteractionShielded.value = shielded
    }
}
