package com.zallaro.remote.data.remote

import android.app.Application
import com.zallaro.remote.rcp.KeyExchange
import com.zallaro.remote.stubs.CloudStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RemoteManagerClientTest {
    private val keys = KeyExchange()
    /**
     * A freshly generated manager-mode public key, so the equality checks below compare against a
     * value this test owns.
     */
    private val hostKey = keys.generateManagerModeKeyPair().publicKeyB64
    private val cloud = CloudStandIn(relayUrl = "ws://127.0.0.1:7777", hostPublicKey = hostKey).start()
    private val identity = RemoteClientDeviceIdentity("phone-1", "Test phone")

    @After
    fun stop() = stopStandIn(cloud)

    @Test
    fun aClaimedPairCodeListsTheComputerAndOpensATicket() = runBlocking<Unit> {
        val client = RemoteManagerClient(cloud.baseUrl, signInToStandIn(cloud).accessToken)
        assertTrue(client.listDevices(identity).isEmpty())
        // Before the claim the computer is not the caller's.
        val forbidden = assertThrows(RemoteManagerError.Forbidden::class.java) {
            runBlocking { client.createConnection("computer-1", identity, keys.generateManagerModeKeyPair(), hostKey) }
        }
        assertEquals("computer_not_authorized", forbidden.code)

        val authorized = client.claimPairIntent(cloud.pairCode, identity)
        assertEquals("phone-1", authorized.clientDeviceId)
        val device = client.listDevices(identity).single()
        assertEquals(authorized.deviceId, device.id)
        assertEquals(hostKey, device.hostPublicKey)
        // The endpoint sessions are looked up by the id of the device's only endpoint, and the
        // listing must echo that same endpoint.
        assertEquals(device.endpoints.single().id, client.listEndpointSessions(device.endpoints.single().id, identity).endpoint.id)

        val keyPair = keys.generateManagerModeKeyPair()
        val ticket = client.createConnection(device.id, identity, keyPair, device.hostPublicKey)
        assertEquals("ws://127.0.0.1:7777", ticket.relayUrl)
        assertEquals(keyPair.publicKeyB64, ticket.clientPublicKey)
        client.releaseConnection(ticket.id)
        // A used pair code is gone.
        val gone = assertThrows(RemoteManagerError.Http::class.java) {
            runBlocking { client.claimPairIntent(cloud.pairCode, identity) }
        }
        assertEquals(404 to "not_found", gone.status to gone.code)
    }

    @Test
    fun aRejectedTokenIsUnauthorized() {
        assertThrows(RemoteManagerError.Unauthorized::class.java) {
            runBlocking { RemoteManagerClient(cloud.baseUrl, "not-a-token").listDevices(identity) }
        }
    }
}
