package com.zallaro.remote.settings

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

/**
 * A single stateless object, so every caller reuses the same function instance.
 */
internal object ConnectionIllustrationSemantics : (SemanticsPropertyReceiver) -> Unit {
    // Sets no properties, so clearAndSetSemantics leaves the illustration without semantics.
    override fun invoke(semantics: SemanticsPropertyReceiver) {
    }
}
