/*
 * Handles a redirect URI by first hiding the auth browser through its shared visibility flag, then
 * emitting the URI on RemoteOAuthRedirectBus.
 */
package com.zallaro.remote

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.zallaro.remote.data.remote.RemoteOAuthRedirectBus

internal class AuthRedirectAction(
    private val authBrowserVisible: MutableState<Boolean>,
) : (Uri) -> Unit {
    override fun invoke(redirectUri: Uri) {
        authBrowserVisible.value = false
        RemoteOAuthRedirectBus.emit(redirectUri)
    }
}
