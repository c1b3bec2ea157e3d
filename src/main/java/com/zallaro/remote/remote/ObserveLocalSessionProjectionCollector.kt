/*
 * Passes each emitted list of session entities, unchanged and in emission order, to the view
 * model's local session projection queue.
 */
package com.zallaro.remote.remote

import com.zallaro.remote.data.db.SessionEntity
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveLocalSessionProjectionCollector(private val model: RemoteHomeViewModel) : FlowCollector<List<SessionEntity>> {
    override suspend fun emit(value: List<SessionEntity>) {
        model.enqueueLocalSessionProjection(value)
    }
}
