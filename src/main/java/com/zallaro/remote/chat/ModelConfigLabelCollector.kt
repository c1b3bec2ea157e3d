/*
 * Casts each upstream value to chat settings state and re-emits its model config label, or an
 * empty string when there is none.
 */
package com.zallaro.remote.chat

import kotlinx.coroutines.flow.FlowCollector

internal class ModelConfigLabelCollector<T>(
    private val collector: FlowCollector<String>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit((value as ChatSettingsUiState).modelConfigLabel().orEmpty())
    }
}
