/*
 * Runs AppUpgradeClient against CloudStandIn's upgrade endpoints, then tests the pure helpers that
 * parse a check response and decide when an update is shown and when an automatic check is due.
 * The upgrade URL system property is set inside try and cleared in finally, so a failed assertion
 * cannot leave it behind for later tests.
 */
package com.zallaro.remote.upgrade

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.zallaro.remote.stubs.CloudStandIn
import com.zallaro.remote.stubs.UpgradeOffer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppUpgradeClientTest {
    private val request = AppUpgradeRequest("en_US", "Google", "15", "user", "arm64-v8a")

    @Test
    fun aCheckOffersTheUpdateAndItsApkDownloads() = runBlocking<Unit> {
        val apk = ByteArray(20_000) { it.toByte() }
        // OPTIONAL makes the server answer one version above the version_code it receives, with
        // update_type 0. The relay URL and key arguments play no part in upgrades.
        val cloud = CloudStandIn("ws://127.0.0.1:1", "unused", UpgradeOffer.OPTIONAL, apk).start()
        try {
            System.setProperty("dimremote.upgrade.url", "${cloud.baseUrl}/upgrade/checkUpdate")
            val client = AppUpgradeClient(ApplicationProvider.getApplicationContext())
            // selectAvailableUpgrade keeps the offer because 17 exceeds the installed 16. An offer
            // equal to the installed version gives null below.
            val info = requireNotNull(selectAvailableUpgrade(16L, client.check(request)))
            assertEquals(17L to AppUpdateType.Ordinary, info.versionCode to info.updateType)
            val progress = mutableListOf<Int?>()
            val file = client.download(info) { progress += it }
            assertArrayEquals(apk, file.readBytes())
            assertEquals(100, progress.last())
        } finally {
            cloud.stop()
            System.clearProperty("dimremote.upgrade.url")
        }
    }

    @Test
    fun responsesAndThePolicyThatShowsThem() {
        assertNull(parseAppUpgradeResponse("""{"data":null}"""))
        assertThrows(AppUpgradeContractException::class.java) {
            parseAppUpgradeResponse("""{"data":{"version_code":17,"version_name":"a","download_url":"https://x.example/a.apk","update_type":5,"features":""}}""")
        }
        val ordinary = AppUpgradeInfo(17L, "a", "https://x.example/a.apk", AppUpdateType.Ordinary, "", null)
        assertNull(selectAvailableUpgrade(17L, ordinary))
        // A snoozed ordinary update stays hidden; a forced one shows anyway.
        assertFalse(shouldShowUpgrade(ordinary, true, 17L, 2_000L, 1_000L))
        // This is the same snoozed update at time 3,000 instead of 1,000. That is past the 2,000
        // deadline, so it shows again.
        assertTrue(shouldShowUpgrade(ordinary, true, 17L, 2_000L, 3_000L))
        assertTrue(shouldShowUpgrade(ordinary.copy(updateType = AppUpdateType.Forced), false, 17L, 2_000L, 1_000L))
        // Failures back off automatic checks; a new installed version checks at once.
        val failed = AppUpgradeFreshness(16L, 0L, 1_000L, failureCount = 2)
        // Two recorded failures with times 0 and 1,000: a check 60,000 ms after 1,000 is refused,
        // while one 600,000 ms after it is allowed.
        assertFalse(shouldRequestAutomaticUpgrade(1_000L + 60_000L, 16L, failed))
        assertTrue(shouldRequestAutomaticUpgrade(1_000L + 600_000L, 16L, failed))
        assertTrue(shouldRequestAutomaticUpgrade(1_000L, 17L, failed))
    }
}
