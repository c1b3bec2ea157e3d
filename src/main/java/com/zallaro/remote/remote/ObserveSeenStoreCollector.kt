/*
 * Stores each emitted seen state on the view model first, then asks the view model to apply seen
 * state.
 */
package com.zallaro.remote.remote

import com.zallaro.remote.data.seen.SeenState
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveSeenStoreCollector(private val model: RemoteHomeViewModel) : FlowCollector<SeenState> {
    override suspend fun emit(value: SeenState) {
        model.seenState = value
        model.applySeenState()
    }
}
