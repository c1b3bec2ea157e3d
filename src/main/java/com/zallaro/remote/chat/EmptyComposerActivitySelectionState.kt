/*
 * Supplier lambda that returns ComposerActivitySelectionState.empty() each time it is invoked.
 */
package com.zallaro.remote.chat

private object EmptyComposerActivitySelectionState : () -> ComposerActivitySelectionState {
    override fun invoke(): ComposerActivitySelectionState {
        return ComposerActivitySelectionState.empty()
    }
}
