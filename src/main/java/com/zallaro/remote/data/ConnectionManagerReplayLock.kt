/*
 * Maps each streaming delta route to a new Mutex; no instance is reused between calls.
 */
package com.zallaro.remote.data

import kotlinx.coroutines.sync.Mutex

private class ConnectionManagerReplayLock : (StreamingDeltaRoute) -> Mutex {
    override fun invoke(route: StreamingDeltaRoute): Mutex = Mutex()
}
