/*
 * Brings a ConnectionManager up to a live link for tests by taking the app's own steps against a
 * cloud that relays to a computer. The OAuth session is saved in RemoteAuthStore, then the pair
 * code is claimed with this context's client device identity. The ticket connector then reads both
 * stores.
 */
package com.zallaro.remote.data

import android.content.Context
import com.zallaro.remote.data.remote.RemoteAuthStore
import com.zallaro.remote.data.remote.RemoteClientDeviceStore
import com.zallaro.remote.data.remote.RemoteConfig
import com.zallaro.remote.data.remote.RemoteManagerClient
import com.zallaro.remote.data.remote.RemoteOAuthClient
import com.zallaro.remote.data.remote.signInToStandIn
import com.zallaro.remote.rcp.KeyExchange
import com.zallaro.remote.stubs.CloudStandIn
import com.zallaro.remote.stubs.ComputerStandIn
import org.junit.Assert.assertTrue

/** The cloud stand-in that relays to [computer] and lists it as the account's computer. */
internal fun cloudFor(computer: ComputerStandIn): CloudStandIn = CloudStandIn(computer).start()

/** Signs in to [cloud], claims its pair code and links [computer] through a ticket. */
internal suspend fun linkedManager(context: Context, cloud: CloudStandIn, computer: ComputerStandIn, repository: SessionRepository): ConnectionManager {
    val authStore = RemoteAuthStore.get(context)
    authStore.save(signInToStandIn(cloud))
    val devices = RemoteClientDeviceStore.get(context)
    // The claim must come before the presence refresh, because a computer that has not been
    // claimed is not listed for the caller.
    RemoteManagerClient(cloud.baseUrl, authStore.load()!!.accessToken).claimPairIntent(cloud.pairCode, devices.loadOrCreate())
    val connector = DefaultRemoteTicketConnector(authStore, devices, RemoteOAuthClient(RemoteConfig.oauth), KeyExchange(), cloud.baseUrl)
    val manager = ConnectionManager(context, connector, repository)
    // single() fails unless exactly one computer is listed.
    val device = manager.refreshRemoteDevicePresence().single()
    assertTrue(manager.connectRemoteDeviceLinkWithRecovery(device.id, computer.endpointId, null, null, device.hostPublicKey))
    return manager
}
