/*
 * Fixes one activity session key so a two-argument callback sets an activity kind's expanded flag
 * in the selection state.
 */
package com.zallaro.remote.chat

private class ActivityExpandedHandler(
    private val activitySelection: ComposerActivitySelectionState,
    private val activitySessionKey: String,
) : (ComposerActivityKind, Boolean) -> Unit {
    override fun invoke(kind: ComposerActivityKind, expanded: Boolean) {
        activitySelection.setExpanded(activitySessionKey, kind, expanded)
    }
}
