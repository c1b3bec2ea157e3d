/*
 * Holds a top status presentation and renders it through ChatNavigationStatus whenever Content is
 * composed.
 */
package com.zallaro.remote.chat

import androidx.compose.runtime.Composable

private class ChatNavigationStatusContent(
    private val status: ChatTopStatusPresentation,
) {
    @Composable
    fun Content() {
        ChatNavigationStatus(status)
    }
}
