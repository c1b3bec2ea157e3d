/*
 * Reads the saved new-session model selection for an endpoint, which may be null, from the view
 * model's settings store.
 */
package com.zallaro.remote.remote

import com.zallaro.remote.data.settings.NewSessionModelSelection

internal class LoadNewSessionComposerPreferredSelection(
    private val model: RemoteHomeViewModel,
    private val endpointId: String?,
) {
    suspend operator fun invoke(): NewSessionModelSelection? {
        // Any exception from the store read becomes a null result.
        return runCatching {
            model.settingsStore.newSessionModelSelection(endpointId)
        }.getOrNull()
    }
}
