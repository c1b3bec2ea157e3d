/*
 * Pairs the current session, or null, with its account epoch.
 */
package com.zallaro.remote.data.remote

internal data class RemoteAuthSnapshot(
    val session: RemoteAuthSession?,
    val accountEpoch: Long,
)
