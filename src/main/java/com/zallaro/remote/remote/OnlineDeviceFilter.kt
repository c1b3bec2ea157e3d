package com.zallaro.remote.remote

import kotlin.jvm.internal.Lambda

internal object OnlineDeviceFilter : Lambda<Boolean>(1), (RemoteDeviceUi) -> Boolean {
    /**
     * Exact, case-sensitive match; any other status string is filtered out.
     */
    override fun invoke(device: RemoteDeviceUi): Boolean = device.status == "online"
}
