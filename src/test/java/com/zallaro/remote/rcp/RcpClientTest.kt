/*
 * Tests RcpClient over two kinds of relay. One is a ComputerStandIn that pairs, runs sessions and
 * sends submitted text back. The other is a MockWebServer that upgrades to a WebSocket and answers
 * the client's pair request with hand-made frames. The first kind covers QR pairing, reconnecting
 * with a stored Pairing, manager tickets, host errors and chunked messages. The scripted relay
 * covers a frame that fails to decrypt and a chunked message that never finishes. withTimeout
 * bounds each blocking flow, so a stuck link fails the test instead of hanging it.
 */
package com.zallaro.remote.rcp

import android.app.Application
import com.zallaro.remote.data.pairing.Pairing
import com.zallaro.remote.stubs.ComputerStandIn
import java.util.Base64
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.ByteString.Companion.toByteString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RcpClientTest {
    private val host = ComputerStandIn().start()
    private val script = MockWebServer()
    private val keys = KeyExchange()

    @After
    fun stop() {
        host.close()
        script.shutdown()
    }

    /**
     * Every QR uses channel "channel-1", and the scripted relay derives its AES key from that same
     * channel id.
     */
    private fun qr(relay: String, pubkey: String) =
        Json.encodeToString(QrContent.serializer(), QrContent(relay, "channel-1", pubkey))

    /**
     * Joins, in order, the text deltas seen before the RunEnded for runId; takeWhile stops
     * collecting at that event, so toList can return.
     */
    private suspend fun RcpClient.replyTo(runId: String) =
        events.takeWhile { !(it is RcpEvent.RunEnded && it.runId == runId) }
            .filterIsInstance<RcpEvent.TextDelta>().toList().joinToString("") { it.delta }

    @Test
    fun pairsThenStreamsTheReplyToASubmittedMessage() = runBlocking {
        val client = RcpClient(qr(host.relayUrl, host.hostPublicKey))
        withTimeout(20_000) {
            client.connect()
            // Opens the session and starts its first run in one call; created.runId names that
            // run.
            val created = client.sessionCreateAndSubmit("first words", endpointId = host.endpointId)
            assertEquals("first words", client.replyTo(created.runId))
            val run = client.submit(created.session.id, "stream this back", "c-1")
            assertEquals("stream this back", client.replyTo(run.runId))
            client.disconnect()
            // The stored pairing reconnects without the handshake.
            val again = RcpClient(Pairing(host.relayUrl, "channel-1", host.hostPublicKey, client.ourPrivateKeyB64!!))
            again.connectWithPairing()
            assertTrue(again.ping().ok)
        }
    }

    @Test
    fun connectsWithAManagerTicket() = runBlocking {
        val pair = keys.generateManagerModeKeyPair()
        val ticket = RemoteConnectionTicket("ticket 1", "a", "c", "d", pair.publicKeyB64, host.hostPublicKey, host.relayUrl, "e")
        val client = RcpClient(ticket, pair)
        withTimeout(20_000) {
            client.connectWithRemoteTicket()
            assertTrue(client.ping().ok)
        }
    }

    @Test
    fun hostErrorsAndChunkedMessagesReachTheCaller() = runBlocking {
        val client = RcpClient(qr(host.relayUrl, host.hostPublicKey))
        withTimeout(30_000) {
            client.connect()
            try {
                // An unknown id must surface as RcpUnknownSessionException; any other exception
                // fails the test, and a normal return reaches fail().
                client.sessionLoad("missing")
                fail("unknown session was accepted")
            } catch (e: RcpUnknownSessionException) {
            }
            // Over the 1 MiB frame limit, so the host sends it as rcp.chunk pieces.
            val big = "x".repeat(1_200_000)
            val created = client.sessionCreateAndSubmit(big, endpointId = host.endpointId)
            val loaded = client.sessionLoad(created.session.id)
            // Loading the session back shows the pieces were reassembled into the exact 1,200,000
            // characters sent.
            assertEquals(MessagePart.Text(big), loaded.messages.first().parts.first())
        }
    }

    /** A relay that answers the pair request through [reply] (given the client's public key). */
    private fun scriptedRelay(reply: (WebSocket, ByteArray) -> Unit): String {
        script.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Reads the client's public key from the params of the pair request; every text
                // message received runs reply again.
                val params = Json.parseToJsonElement(text).jsonObject["params"]!!.jsonObject
                reply(webSocket, keys.parsePublicKey(params["publicKey"]!!.jsonPrimitive.content))
            }

            // Answers the client's close with the same code, so the close handshake completes.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(code, null)
            }
        }))
        return "ws://127.0.0.1:${script.port}"
    }

    @Test
    fun aFrameThatFailsToDecryptDuringPairingIsFatal() = runBlocking {
        val hostKeys = keys.generateKeyPair()
        // Sends 64 bytes that were never encrypted under the pairing key, as a binary frame.
        val relay = scriptedRelay { ws, _ -> ws.send(ByteArray(64).toByteString()) }
        val client = RcpClient(qr(relay, keys.encodePublicKey(hostKeys.publicKey)))
        try {
            withTimeout(20_000) { client.connect() }
            fail("pairing succeeded")
        } catch (e: RcpFrameProtocolException) {
            // The thrown exception is the same instance kept as terminalProtocolError.
            assertEquals(e, client.terminalProtocolError)
        }
    }

    @Test
    fun anUnfinishedChunkedMessageClosesTheLink() = runBlocking {
        val hostKeys = keys.generateKeyPair()
        val relay = scriptedRelay { ws, clientKey ->
            val key = keys.deriveAesKey(keys.ecdh(hostKeys.privateKey, clientKey), "channel-1")
            val data = Base64.getEncoder().encodeToString("{\"method\"".toByteArray())
            // Sends a pair reply that advertises host_message_chunks_v1, then a single chunk that
            // declares 100 total bytes but carries only the 9 bytes of {"method", so the transfer
            // never completes.
            listOf(
                """{"jsonrpc":"2.0","id":0,"result":{"ok":true,"capabilities":["host_message_chunks_v1"]}}""",
                """{"jsonrpc":"2.0","method":"rcp.chunk","params":{"transferId":"t","offset":0,"totalBytes":100,"data":"$data"}}""",
            ).forEach { ws.send(keys.encrypt(key, it.toByteArray()).toByteString()) }
        }
        val client = RcpClient(qr(relay, keys.encodePublicKey(hostKeys.publicKey)))
        withTimeout(30_000) {
            client.connect()
            val error = client.events.filterIsInstance<RcpEvent.Error>().first()
            assertEquals(-32016, error.code)
            assertEquals(RcpEvent.Disconnected, client.events.first())
            // The terminal error is an RcpRequestException carrying the same code as the Error
            // event.
            assertEquals(-32016, (client.terminalProtocolError as RcpRequestException).code)
        }
    }
}
