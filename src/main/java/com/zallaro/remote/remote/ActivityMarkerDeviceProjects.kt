/*
 * Flattens a device into a lazy sequence over its project list, suited to use as a flatMap
 * selector across devices.
 */
package com.zallaro.remote.remote

import kotlin.jvm.internal.Lambda

internal object ActivityMarkerDeviceProjects : Lambda<Sequence<RemoteProjectUi>>(1), (RemoteDeviceUi) -> Sequence<RemoteProjectUi> {
    override fun invoke(device: RemoteDeviceUi): Sequence<RemoteProjectUi> =
        device.projects.asSequence()
}
