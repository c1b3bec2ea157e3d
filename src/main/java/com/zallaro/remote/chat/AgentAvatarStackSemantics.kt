package com.zallaro.remote.chat

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

// Sets no properties, so clearAndSetSemantics leaves the avatar stack without semantics.
private object AgentAvatarStackSemantics : (SemanticsPropertyReceiver) -> Unit {
    /**
     * Any property set here would become the stack's only semantics.
     */
    override fun invoke(semantics: SemanticsPropertyReceiver) {
    }
}
