/*
 * Drives AppUpgradeViewModel and AppUpgradeSheet against CloudStandIn's upgrade endpoints.
 * showSheet starts a server making the given offer and points the upgrade URL property at it. It
 * composes the sheet only while state.sheetVisible is true, runs a manual check, and returns once
 * checking ends with the sheet shown. The tests then press the sheet's buttons and check the
 * outcome. Installing goes through FileProvider, whose static cache clearFileProviderCache empties
 * by reflection, and stop shuts the server and clears the property after each test.
 */
package com.zallaro.remote.upgrade

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.test.core.app.ApplicationProvider
import com.zallaro.remote.stubs.CloudStandIn
import com.zallaro.remote.stubs.UpgradeOffer
import com.zallaro.remote.ui.theme.DimTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The upgrade sheet as the app shell shows it: while the view model marks it visible. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN", application = Application::class)
class AppUpgradeJobTest {
    @get:Rule
    val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Set inside showSheet. stop skips the shutdown when a test never started a server.
     */
    private var cloud: CloudStandIn? = null

    @After
    fun stop() {
        cloud?.stop()
        System.clearProperty("dimremote.upgrade.url")
    }

    private fun showSheet(offer: UpgradeOffer): AppUpgradeViewModel {
        val started = CloudStandIn("ws://127.0.0.1:1", "unused", offer, ByteArray(4_096) { it.toByte() }).start()
        cloud = started
        System.setProperty("dimremote.upgrade.url", "${started.baseUrl}/upgrade/checkUpdate")
        val viewModel = AppUpgradeViewModel(app)
        compose.setContent {
            DimTheme(darkTheme = false) {
                val state by viewModel.state.collectAsStateWithLifecycle()
                // As in the app shell, the sheet is composed only while visible, so a hidden sheet
                // leaves no nodes to find.
                if (state.sheetVisible) {
                    AppUpgradeSheet(state, viewModel::download, viewModel::dismiss, viewModel::skip)
                }
            }
        }
        // Settings' check is a manual one.
        compose.runOnIdle { viewModel.check(manual = true) }
        awaitState(viewModel) { !it.checking }
        assertTrue(viewModel.state.value.toString(), viewModel.state.value.sheetVisible)
        return viewModel
    }

    /** The view model's work resumes on the main looper, which Robolectric runs only when idled. */
    private fun awaitState(viewModel: AppUpgradeViewModel, done: (AppUpgradeUiState) -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done(viewModel.state.value)) {
            // On timeout the failure message is the state's toString, showing where the view model
            // stopped.
            check(System.currentTimeMillis() < deadline) { viewModel.state.value.toString() }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        compose.waitForIdle()
    }

    @Test
    fun aManualCheckDownloadsAndHandsTheApkToTheInstaller() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Cleared before the download so FileProvider builds its paths from this test's
        // application, not from a directory cached by an earlier test.
        clearFileProviderCache()
        val viewModel = showSheet(UpgradeOffer.OPTIONAL)
        compose.onNodeWithText("立即更新").performClick()
        awaitState(viewModel) { it.downloadState == AppUpgradeDownloadState.Ready }
        compose.onNodeWithText("安装").performClick()
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("${app.packageName}.fileprovider", install.data?.authority)
    }

    @Test
    fun laterSnoozesTheVersionForADay() {
        val viewModel = showSheet(UpgradeOffer.OPTIONAL)
        compose.onNodeWithText("稍后更新").performClick()
        compose.waitForIdle()
        assertTrue(!viewModel.state.value.sheetVisible)
        val prefs = app.getSharedPreferences("dim_remote_upgrade", Context.MODE_PRIVATE)
        // A day is 86,400,000 ms. The lower bound allows 400 seconds between writing the snooze
        // and reading it here, so the stored deadline must be about now plus one day.
        val left = prefs.getLong("snooze_until", 0L) - System.currentTimeMillis()
        assertTrue(left in 86_000_000L..86_400_000L)
        // A later manual check keeps the snoozed version hidden.
        compose.runOnIdle { viewModel.check(manual = true) }
        awaitState(viewModel) { !it.checking }
        assertTrue(!viewModel.state.value.sheetVisible)
    }

    @Test
    fun aForcedUpdateCannotBeDismissed() {
        val viewModel = showSheet(UpgradeOffer.FORCED)
        // A forced offer's sheet shows no later button at all.
        assertEquals(0, compose.onAllNodesWithText("稍后更新").fetchSemanticsNodes().size)
        // With no button to press, dismiss is called directly, and the sheet must stay visible.
        compose.runOnIdle { viewModel.dismiss() }
        assertTrue(viewModel.state.value.sheetVisible)
    }
}

/** Drops FileProvider's static path cache, which holds the directories of an earlier test. */
internal fun clearFileProviderCache() {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}
