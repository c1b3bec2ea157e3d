/*
 * Cancels sign-in by first clearing the shared auth-browser visibility flag, then calling
 * cancelSignIn on RemoteHomeViewModel.
 */
package com.zallaro.remote

import androidx.compose.runtime.MutableState
import com.zallaro.remote.remote.RemoteHomeViewModel

internal class CancelSignInAction(
    private val remoteHomeViewModel: RemoteHomeViewModel,
    private val authBrowserVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        authBrowserVisible.value = false
        remoteHomeViewModel.cancelSignIn()
    }
}
