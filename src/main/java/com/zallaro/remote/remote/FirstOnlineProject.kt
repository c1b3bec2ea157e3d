package com.zallaro.remote.remote

import kotlin.jvm.internal.Lambda

internal object FirstOnlineProject : Lambda<RemoteProjectUi?>(1), (RemoteDeviceUi) -> RemoteProjectUi? {
    /**
     * Sidebar order decides which one wins; null when no project is online.
     */
    override fun invoke(device: RemoteDeviceUi): RemoteProjectUi? =
        device.projects.sortedByRemoteSidebarOrder().firstOrNull { it.online }
}
