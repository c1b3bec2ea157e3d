/*
 * Runs the provider settings screen against a live ComputerStandIn and the cloud that cloudFor
 * builds for it. The test signs in, claims the cloud's pair code and refreshes device presence,
 * then composes the screen around a view model it keeps a handle on. Each click is followed by
 * polling that view model until no provider work is pending or refreshing and the awaited value
 * shows. stop undoes the connection, the sign-in, the URL property and both servers.
 */
package com.zallaro.remote.settings

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import com.zallaro.remote.data.ConnectionManager
import com.zallaro.remote.data.cloudFor
import com.zallaro.remote.data.remote.RemoteAuthStore
import com.zallaro.remote.data.remote.RemoteClientDeviceStore
import com.zallaro.remote.data.remote.RemoteManagerClient
import com.zallaro.remote.data.remote.signInToStandIn
import com.zallaro.remote.data.remote.stopStandIn
import com.zallaro.remote.stubs.ComputerStandIn
import com.zallaro.remote.ui.theme.DimTheme
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Model providers of the paired stand-in computer, linked through a ticket as the app links it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN", application = Application::class)
class ProviderSettingsScreenTest {
    @get:Rule
    val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * JUnit builds a new instance for each test method, so each test gets its own started
     * computer, which stop closes again.
     */
    private val computer = ComputerStandIn().start()
    private val cloud = cloudFor(computer)

    @After
    fun stop() {
        ConnectionManager.get(app).disconnect()
        RemoteAuthStore.get(app).clear()
        System.clearProperty("dimremote.manager.url")
        stopStandIn(cloud)
        computer.close()
    }

    private fun awaitUntil(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { what }
            // Robolectric runs main-looper work only when idled. Without this, the results the
            // view model posts never land and the loop ends only at the 15-second deadline.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        compose.waitForIdle()
    }

    @Test
    fun providersAndModelsTurnOffAndOnAndRefresh() {
        System.setProperty("dimremote.manager.url", cloud.baseUrl)
        val auth = RemoteAuthStore.get(app)
        runBlocking {
            auth.save(signInToStandIn(cloud))
            RemoteManagerClient(cloud.baseUrl, auth.load()!!.accessToken)
                .claimPairIntent(cloud.pairCode, RemoteClientDeviceStore.get(app).loadOrCreate())
            ConnectionManager.get(app).refreshRemoteDevicePresence()
        }
        val model = ProviderSettingsViewModel(app)
        compose.setContent {
            DimTheme(darkTheme = false) {
                ProviderSettingsScreen(
                    devices = listOf(ProviderComputerOption(computer.computerId, "Stand-in PC", online = true)),
                    onBack = {},
                    viewModel = viewModel { model },
                )
            }
        }
        // single() throws unless the snapshot holds exactly one provider, so this also asserts
        // that count. A missing snapshot gives null.
        fun provider() = model.state.value.snapshot?.providers?.single()
        // Every wait below also requires this, so values are read only once no provider operation
        // is still in flight.
        fun settled() = model.state.value.pendingProviderIds.isEmpty() && model.state.value.refreshingProviderIds.isEmpty()
        awaitUntil("list") { compose.onAllNodesWithText("Local models").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Local models").performClick()

        // Switches: the provider's first, then one per model.
        compose.onAllNodes(isToggleable())[1].performClick()
        // Index 1 is the first model's switch, so only the first model is awaited to turn off.
        awaitUntil("model off") { settled() && provider()?.models?.first()?.enabled == false }
        compose.onAllNodes(isToggleable())[0].performClick()
        awaitUntil("provider off") { settled() && provider()?.enabled == false }
        compose.onAllNodes(isToggleable())[0].performClick()
        awaitUntil("provider on") { settled() && provider()?.enabled == true }

        // Captured before the refresh click so the wait below can demand a strictly newer version.
        val version = provider()!!.providerVersion
        compose.onNodeWithText("刷新").performClick()
        awaitUntil("refreshed") { settled() && provider()!!.providerVersion > version }
    }
}
