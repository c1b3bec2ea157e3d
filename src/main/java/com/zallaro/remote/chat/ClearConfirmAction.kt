/*
 * Returns a callback that dismisses the pending confirmation by clearing its state.
 */
package com.zallaro.remote.chat

import androidx.compose.runtime.MutableState

internal fun ClearConfirmAction(confirmAction: MutableState<FileHistoryAction?>): () -> Unit = { confirmAction.value = null }
