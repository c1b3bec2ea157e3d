/*
 * Turns a flow of chat settings states into a flow of model config labels. Each collect call
 * collects upstream again through its own label collector.
 */
package com.zallaro.remote.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class ModelConfigLabelFlow(
    private val upstream: Flow<ChatSettingsUiState>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(ModelConfigLabelCollector(collector))
    }
}
