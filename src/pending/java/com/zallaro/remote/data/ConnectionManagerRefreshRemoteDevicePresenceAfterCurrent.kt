/*
 * Like the plain presence refresh, it returns whatever the connector's device discovery yields,
 * unchanged.
 */
package com.zallaro.remote.data

import com.zallaro.remote.data.remote.RemoteManagerDeviceListItem

private suspend fun ConnectionManager.refreshRemoteDevicePresenceAfterCurrent(
    connector: RemoteTicketConnector,
): List<RemoteManagerDeviceListItem> = connector.discoverDevices()
