/*
 * Hands OAuth redirect URIs from the code that receives them to any collectors through one
 * process-wide shared flow.
 */
package com.zallaro.remote.data.remote

import android.net.Uri
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object RemoteOAuthRedirectBus {
    private val _redirects = MutableSharedFlow<Uri>(extraBufferCapacity = 1)
    val redirects: SharedFlow<Uri> = _redirects.asSharedFlow()

    fun emit(uri: Uri) {
        // tryEmit never suspends. With no replay, a URI emitted with no collector is lost. With
        // slow collectors, one extra buffer slot limits how many can wait.
        _redirects.tryEmit(uri)
    }
}
