package com.zallaro.remote.service

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.zallaro.remote.MainActivity
import com.zallaro.remote.createManifestProviders
import com.zallaro.remote.data.ConnectionManager
import com.zallaro.remote.data.HistoryApplyMode
import com.zallaro.remote.data.RemoteLifecycleCoordinator
import com.zallaro.remote.data.cloudFor
import com.zallaro.remote.data.remote.RemoteAuthStore
import com.zallaro.remote.data.remote.RemoteClientDeviceStore
import com.zallaro.remote.data.remote.RemoteManagerClient
import com.zallaro.remote.data.remote.signInToStandIn
import com.zallaro.remote.data.remote.stopStandIn
import com.zallaro.remote.rcp.RcpEvent
import com.zallaro.remote.stubs.ComputerStandIn
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RemoteConnectionServiceTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own started computer and a
     * cloud relaying to it.
     */
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
    private val computer = ComputerStandIn().start()
    private val cloud = cloudFor(computer)

    @After
    fun stop() {
        ConnectionManager.get(context).disconnect()
        RemoteAuthStore.get(context).clear()
        // The singletons were built against this test's stand-ins; the next test builds its own.
        listOf(ConnectionManager::class.java, RemoteLifecycleCoordinator::class.java).forEach {
            // Reflection nulls each class's static instance field; isAccessible lifts the access
            // check so a non-public field can be written.
            it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        System.clearProperty("dimremote.manager.url")
        stopStandIn(cloud)
        computer.close()
    }

    /** Signs in to the cloud stand-in and pairs its computer, as the app does. */
    private fun signIn() = runBlocking {
        // Points the manager URL property at this cloud; stop clears it again.
        System.setProperty("dimremote.manager.url", cloud.baseUrl)
        val auth = RemoteAuthStore.get(context)
        auth.save(signInToStandIn(cloud))
        RemoteManagerClient(cloud.baseUrl, auth.load()!!.accessToken)
            .claimPairIntent(cloud.pairCode, RemoteClientDeviceStore.get(context).loadOrCreate())
    }

    private fun startedService(): Intent {
        // nextStartedService takes the oldest intent recorded by startService. With none recorded
        // it is null and the class name check fails.
        val started = shadowOf(context).nextStartedService
        assertEquals(RemoteConnectionService::class.java.name, started?.component?.className)
        return started
    }

    /** Creates the service, then links the computer as the home screen does. */
    private fun linkedService() = Robolectric.buildService(RemoteConnectionService::class.java).create().also {
        runBlocking {
            val manager = ConnectionManager.get(context)
            // single() requires exactly one listed computer, which the claim in signIn provides.
            val device = manager.refreshRemoteDevicePresence().single()
            assertTrue(manager.connectRemoteDeviceLinkWithRecovery(device.id, computer.endpointId, null, null, device.hostPublicKey))
        }
    }

    private fun awaitNotification(id: Int): Notification = runBlocking {
        withTimeout(10_000) {
            // Polls every 50 ms; if the notification never appears, withTimeout throws after 10 s
            // and the test fails.
            while (notifications.getNotification(id) == null) delay(50)
            notifications.getNotification(id)
        }
    }

    @Test
    fun signedInStartAsksForNotificationsThenStartsTheServiceWithItsOngoingNotification() {
        signIn()
        // setup() takes the activity through resume; when signed in, it is expected to ask for
        // POST_NOTIFICATIONS and start the service.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(
            listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList(),
        )
        // Builds the service with the very intent the activity started; startCommand passes flags
        // 0 and start id 1.
        Robolectric.buildService(RemoteConnectionService::class.java, startedService()).create().startCommand(0, 1)

        val ongoing = notifications.getNotification(1)
        // A bit test on the flags: Kotlin's infix and binds tighter than !=, so this reads (flags
        // and FLAG_ONGOING_EVENT) != 0.
        assertTrue(ongoing.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(RemoteConnectionService.ACTION_STOP, shadowOf(ongoing.actions.single().actionIntent).savedIntent.action)
    }

    /** Links the service's computer, opens a session as the chat does and runs a turn to its end; returns its notification id. */
    private suspend fun finishATurn(): Pair<String, Int> = coroutineScope {
        // Granted up front, so the notification permission does not block posting.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        linkedService()
        val manager = ConnectionManager.get(context)
        val session = manager.createSessionAndSubmit(computer.endpointId, null, null, "first", "c1", null, null, null, null, null, null).session
        // The open chat subscribes to the session; its live events reach the service from then on.
        manager.loadSessionReplay(computer.computerId, "", computer.endpointId, session.id, HistoryApplyMode.REPLACE_LATEST_WINDOW, null)
        // The wait is launched before submit so it is already set up for the turn; the first
        // RunEnded from any scope ends it.
        val ended = async { manager.scopedEvents.first { it.event is RcpEvent.RunEnded } }
        manager.submit(computer.endpointId, session.id, "done soon", "c2")
        withTimeout(10_000) { ended.await() }
        // The expected id is the hash's low 16 bits plus 100, so ids fall in 100..65635. For
        // example, a hash of 0x12345 keeps 0x2345 = 9029, giving id 9129.
        session.id to 100 + (session.id.hashCode() and 0xFFFF)
    }

    @Test
    fun aRunEndedOnTheComputerPostsTheFinishedNotificationThatOpensItsSession() = runBlocking {
        signIn()
        val (sessionId, id) = finishATurn()

        // The content intent's saved intent must decode back to this computer, endpoint and
        // session, with the second field null.
        val intent = shadowOf(awaitNotification(id).contentIntent).savedIntent
        assertEquals(
            RemoteNotificationTarget(computer.computerId, null, computer.endpointId, sessionId),
            remoteNotificationTargetFromIntent(intent),
        )
    }

    @Test
    fun aRunEndedWhileTheAppIsVisiblePostsNothing() = runBlocking {
        signIn()
        // The process lifecycle starts from its provider, as the platform does at process start. It
        // binds to this test's application only if this is the class's first test to create the
        // providers, so the signed-in start test above, which runs before this one, leaves them.
        createManifestProviders()
        Robolectric.buildActivity(Activity::class.java).setup()
        val (_, id) = finishATurn()
        // Waits a second so that a notification posted late would still be caught by the null
        // check.
        delay(1_000)
        assertNull(notifications.getNotification(id))
    }

    @Test
    fun theStopActionEndsTheLinkAndTheService() {
        signIn()
        val controller = linkedService()
        val stop = notifications.getNotification(1).actions.single().actionIntent

        // Delivers the stop action's own intent to the running service as a second start command.
        controller.withIntent(shadowOf(stop).savedIntent).startCommand(0, 2)

        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertNull(notifications.getNotification(1))
        assertEquals(emptySet<String>(), ConnectionManager.get(context).connectedComputerIds.value)
    }

    @Test
    fun signedOutTheServiceStopsItselfAndLeavesNoNotification() {
        // Only create() runs; with no saved session, the service has stopped itself by then and
        // has posted nothing under id 1.
        val service = Robolectric.buildService(RemoteConnectionService::class.java).create().get()
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertNull(notifications.getNotification(1))
    }

    @Test
    fun theBootBroadcastStartsTheServiceWhenSignedIn() {
        signIn()
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // The broadcast is queued on the main looper; idling it delivers the broadcast before
        // startedService checks.
        shadowOf(Looper.getMainLooper()).idle()
        startedService()
    }
}
