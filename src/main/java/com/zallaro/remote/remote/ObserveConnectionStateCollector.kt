/*
 * Copies each emitted set of live computer ids into the view model, then has it apply those
 * connections.
 */
package com.zallaro.remote.remote

import kotlinx.coroutines.flow.FlowCollector

internal class ObserveConnectionStateCollector(private val model: RemoteHomeViewModel) : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        model.liveComputerIds = value
        model.applyLiveComputerConnections()
    }
}
