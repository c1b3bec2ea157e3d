/*
 * Watches the auth store's session flow and treats only a change to null, while the view model
 * still holds a session, as a sign-out.
 */
package com.zallaro.remote.remote

import com.zallaro.remote.data.remote.RemoteAuthSession
import com.zallaro.remote.data.remote.RemoteConfig
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveAuthStoreCollector(private val model: RemoteHomeViewModel) : FlowCollector<RemoteAuthSession?> {
    override suspend fun emit(value: RemoteAuthSession?) {
        // Non-null values and repeated nulls do nothing; on sign-out the region goes back to the
        // default, pending OAuth data and live computer ids are cleared, and the state becomes
        // signed out.
        if (value == null && model.authSession != null) {
            model.selectedOAuthRegion = RemoteConfig.defaultOAuthRegion
            model.authSession = null
            model.pendingAuth = null
            model.pendingOAuthClient = null
            model.liveComputerIds = emptySet()
            model._state.value = model.signedOutState()
        }
    }
}
