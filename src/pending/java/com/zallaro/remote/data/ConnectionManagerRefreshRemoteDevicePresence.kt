/*
 * Returns the connector's discovered device list unchanged and does nothing else itself.
 */
package com.zallaro.remote.data

import com.zallaro.remote.data.remote.RemoteManagerDeviceListItem

private suspend fun ConnectionManager.refreshRemoteDevicePresence(
    connector: RemoteTicketConnector,
): List<RemoteManagerDeviceListItem> = connector.discoverDevices()
