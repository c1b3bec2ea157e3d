/*
 * Checks the pure rules that rewrite a provider settings snapshot on a toggle and after a failed
 * mutation. Each case starts from a snapshot with one provider, p1, and one model, m1.
 */
package com.zallaro.remote.settings

import com.zallaro.remote.rcp.ProviderSettingsAccess
import com.zallaro.remote.rcp.ProviderSettingsSnapshot
import com.zallaro.remote.rcp.RemoteProviderActionSet
import com.zallaro.remote.rcp.RemoteProviderSettingsItem
import com.zallaro.remote.rcp.RemoteProviderSettingsModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ProviderSettingsRulesTest {
    private val before = ProviderSettingsSnapshot(
        1L,
        ProviderSettingsAccess("allowed"),
        listOf(
            RemoteProviderSettingsItem(
                "p1", "Provider", "connected", true, 3L, null, true, 1, 1,
                RemoteProviderActionSet(canToggleProvider = true, canToggleModels = true, canRefresh = true),
                listOf(RemoteProviderSettingsModel("m1", "Model", enabled = true)),
            ),
        ),
    )

    @Test
    fun aFailedToggleIsRestoredWithItsMessage() {
        // The toggle alone rewrites the snapshot, giving p1 the status "disabled".
        val optimistic = providerSettingsAfterProviderToggle(before, "p1", enabled = false)
        assertEquals("disabled", optimistic.providers.single().status)
        val shown = ProviderSettingsUiState(phase = ProviderSettingsPhase.Ready, snapshot = optimistic)

        // With no error code and no newer snapshot, the failure restores the snapshot from before
        // the toggle and sets a notice.
        val restored = providerSettingsAfterMutationFailure(shown, null, null, before)
        assertEquals(before, restored.snapshot)
        assertEquals("修改失败，已恢复原状态", restored.notice)
        // A version conflict shows the computer's newer list instead.
        val latest = providerSettingsAfterModelToggle(before, "p1", "m1", enabled = false)
        assertEquals(latest, providerSettingsAfterMutationFailure(shown, "version_conflict", latest, before).snapshot)
        // host_disabled moves to the HostDisabled phase and drops the snapshot and any notice,
        // even though a newer list is passed.
        val disabled = providerSettingsAfterMutationFailure(shown, "host_disabled", latest, before)
        assertEquals(ProviderSettingsPhase.HostDisabled to null, disabled.phase to disabled.snapshot)
        assertNull(disabled.notice)
    }
}
