/*
 * Wraps ChatSettingsUnavailable as a lazy-list item that passes the connection flag and retry
 * callback through, leaving the item scope unused.
 */
package com.zallaro.remote.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ChatSettingsUnavailableItem(private val connected: Boolean, private val onRetry: () -> Unit) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) = ChatSettingsUnavailable(connected, onRetry)
}
