package com.zallaro.remote.data.remote

import android.app.Application
import android.net.Uri
import com.zallaro.remote.stubs.CloudStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RemoteOAuthClientTest {
    private val cloud = CloudStandIn(relayUrl = "ws://127.0.0.1:1", hostPublicKey = "unused").start()

    @After
    fun stop() = stopStandIn(cloud)

    @Test
    fun signInExchangesTheCallbackCodeThenRefreshes() = runBlocking<Unit> {
        useStandInIssuer(cloud)
        val client = RemoteOAuthClient(RemoteConfig.oauth)
        val (callback, pending) = authorizeInBrowser(client)
        val code = client.extractAuthorizationCode(Uri.parse(callback), pending)
        val session = client.exchangeCode(code, pending)
        assertEquals(cloud.baseUrl, session.issuer)
        assertEquals("user@stand-in.local", session.user?.email)
        assertFalse(session.isExpired())

        val refreshed = client.refresh(session)
        assertEquals(session.subject, refreshed.subject)
        assertNotEquals(session.accessToken, refreshed.accessToken)
        // The refresh token rotated, so the old one is refused.
        val refused = assertThrows(RemoteAuthError.Http::class.java) { runBlocking { client.refresh(session) } }
        assertEquals("invalid_grant", refused.code)
        // The pending state no longer matches the state in the callback, so extraction refuses the
        // callback before any exchange.
        assertThrows(RemoteAuthError.InvalidCallback::class.java) {
            client.extractAuthorizationCode(Uri.parse(callback), pending.copy(state = "other"))
        }
    }

    @Test
    fun anIssuerSetWithATrailingSlashSignsInAndKeepsItsRegion() = runBlocking<Unit> {
        useStandInIssuer(cloud)
        // Overrides only the issuer, adding a trailing slash. The session's issuer still equals
        // baseUrl without the slash, and the region lookup resolves to the default.
        System.setProperty("dimremote.oauth.issuer", cloud.baseUrl + "/")
        val client = RemoteOAuthClient(RemoteConfig.oauth)
        val (callback, pending) = authorizeInBrowser(client)
        val session = client.exchangeCode(client.extractAuthorizationCode(Uri.parse(callback), pending), pending)
        assertEquals(cloud.baseUrl, session.issuer)
        assertEquals(RemoteConfig.defaultOAuthRegion, RemoteConfig.oauthRegion(session.issuer, session.clientId))
    }

    @Test
    fun anIdTokenWithAnotherNonceIsRefused() = runBlocking<Unit> {
        useStandInIssuer(cloud)
        val client = RemoteOAuthClient(RemoteConfig.oauth)
        val (callback, pending) = authorizeInBrowser(client)
        val code = client.extractAuthorizationCode(Uri.parse(callback), pending)
        val error = assertThrows(RemoteAuthError.InvalidToken::class.java) {
            // Only the nonce differs from the request that started the flow, so the exchange
            // refuses the id_token.
            runBlocking { client.exchangeCode(code, pending.copy(nonce = "another")) }
        }
        assertEquals("id_token nonce mismatch", error.code)
    }
}
