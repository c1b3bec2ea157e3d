package com.zallaro.remote.data.account

import android.app.Application
import com.zallaro.remote.data.remote.signInToStandIn
import com.zallaro.remote.data.remote.stopStandIn
import com.zallaro.remote.stubs.CloudStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RemoteAccountApiTest {
    private val cloud = CloudStandIn(relayUrl = "ws://127.0.0.1:1", hostPublicKey = "unused").start()

    @After
    fun stop() = stopStandIn(cloud)

    @Test
    fun usageThenAnAppliedReset() = runBlocking<Unit> {
        val session = signInToStandIn(cloud)
        val api = RemoteAccountApi({ session }, { null })
        val usage = api.fetchUsage()
        assertEquals(1, usage.subscriptionId)
        assertEquals("past_due", usage.plan?.status)
        assertEquals(1, usage.resets.window.availableCount)
        assertEquals("STANDIN1", api.fetchReferral().affCode)
        assertEquals("account", api.fetchResetBatches().window.single().scopeType)

        // The first apply spends the single window reset and zeroes the window's token use. A
        // second apply under the same "key-1" comes back as a replay and does not spend again, as
        // the later fetch still shows 0 available.
        val applied = api.applyReset(1, UsageResetType.WINDOW, "key-1")
        assertFalse(applied.replayed)
        assertEquals(0.0, applied.credits.windowStates.single().tokenUsed, 0.0)
        assertEquals(0, applied.resets.window.availableCount)
        assertTrue(api.applyReset(1, UsageResetType.WINDOW, "key-1").replayed)
        assertEquals(0, api.fetchUsage().resets.window.availableCount)
    }

    @Test
    fun aRejectedTokenIsRefreshedOnceAndARefusedResetIsAnAccountError() = runBlocking<Unit> {
        val fresh = signInToStandIn(cloud)
        // Only the access token is replaced, so the first call can succeed only through the
        // fallback session.
        val stale = fresh.copy(accessToken = "revoked")
        val api = RemoteAccountApi({ stale }, { fresh })
        assertEquals(1, api.fetchUsage().subscriptionId)

        // assertThrows takes a plain lambda, so the suspend call runs inside a nested runBlocking.
        val error = assertThrows(AccountApiError::class.java) {
            runBlocking { api.applyReset(1, UsageResetType.MONTHLY_FULL, "key-2") }
        }
        assertEquals(AccountEndpoint.RESET_APPLY, error.endpoint)
        // The error keeps the endpoint, the HTTP status with its category, and the server's own
        // message apart.
        assertEquals(422 to AccountErrorCategory.INVALID_REQUEST, error.status to error.category)
        assertEquals("no reset available", error.serverMessage)

        val signedOut = assertThrows(AccountApiError::class.java) {
            // With no session to fall back on, the rejected token surfaces as a 401 in the AUTH
            // category.
            runBlocking { RemoteAccountApi({ stale }, { null }).fetchUsage() }
        }
        assertEquals(401 to AccountErrorCategory.AUTH, signedOut.status to signedOut.category)
    }
}
