/*
 * Maps a device to a lazy sequence of its projects, so a collection of devices can be flatMapped
 * into projects.
 */
package com.zallaro.remote.remote

import kotlin.jvm.internal.Lambda

internal object CandidateDeviceProjects : Lambda<Sequence<RemoteProjectUi>>(1), (RemoteDeviceUi) -> Sequence<RemoteProjectUi> {
    override fun invoke(it: RemoteDeviceUi): Sequence<RemoteProjectUi> = it.projects.asSequence()
}
