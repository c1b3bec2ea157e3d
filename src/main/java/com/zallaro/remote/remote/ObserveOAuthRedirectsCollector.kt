/*
 * Forwards each OAuth redirect URI from the flow to the view model's redirect handler.
 */
package com.zallaro.remote.remote

import android.net.Uri
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveOAuthRedirectsCollector(private val model: RemoteHomeViewModel) : FlowCollector<Uri> {
    override suspend fun emit(value: Uri) {
        model.handleOAuthRedirect(value)
    }
}
