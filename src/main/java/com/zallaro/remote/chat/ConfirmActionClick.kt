/*
 * Builds a click handler that closes the confirmation first, then runs reapply for Reapply and
 * rewind for any other action.
 */
package com.zallaro.remote.chat

import androidx.compose.runtime.MutableState

internal fun ConfirmActionClick(
    action: FileHistoryAction,
    onReapply: () -> Unit,
    onRewind: () -> Unit,
    confirmAction: MutableState<FileHistoryAction?>,
): () -> Unit = {
    confirmAction.value = null
    if (action == FileHistoryAction.Reapply) onReapply() else onRewind()
}
