package com.zallaro.remote.data

import com.zallaro.remote.data.remote.RemoteManagerDeviceListItem

/** Creates a ticket connection for a target and discovers manager devices. */
internal interface RemoteTicketConnector {
    /**
     * Caller owns the returned connection and must call release on it.
     */
    suspend fun create(
        target: RemoteTicketReconnectTarget,
    ): RemoteTicketReconnectConnection

    suspend fun discoverDevices(): List<RemoteManagerDeviceListItem>
}
