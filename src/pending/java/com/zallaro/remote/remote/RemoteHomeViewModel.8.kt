/*
 * A view model that takes the shared ConnectionManager instance and reads the seen state once at
 * construction, keyed by the debug principal key. One-off events go through a MutableSharedFlow
 * with no replay and no buffer, so an event emitted while nothing collects is dropped.
 */
package com.zallaro.remote.remote

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zallaro.remote.data.ConnectionManager
import com.zallaro.remote.data.remote.RemoteAuthSession
import com.zallaro.remote.data.remote.RemoteManagerDeviceListItem
import com.zallaro.remote.data.remote.RemoteManagerError
import com.zallaro.remote.data.remote.RemoteManagerSessionProjection
import com.zallaro.remote.data.seen.SeenState
import com.zallaro.remote.data.seen.SeenStore
import com.zallaro.remote.rcp.OutgoingAttachment
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class RemoteHomeViewModel(application: Application) : AndroidViewModel(application) {
    private val connection = ConnectionManager.getInstance(application)
    private val seenStore = SeenStore(SeenPrefs.open(application))
    private val _state = MutableStateFlow<RemoteHomeState>(RemoteHomeState.Loading)
    private val _events = MutableSharedFlow<RemoteHomeEvent>()
    private var viewingSessionKey: String? = null
    /**
     * This initializer relies on seenStore, declared above it, because initializers run in
     * declaration order.
     */
    private var seenState: SeenState = seenStore.load(RemoteDebugStorage.seenPrincipalKey(application))

    /**
     * asStateFlow gives a read-only view of `_state`, so callers of it cannot cast it back and
     * write to it.
     */
    private val state: StateFlow<RemoteHomeState> = _state.asStateFlow()

}
