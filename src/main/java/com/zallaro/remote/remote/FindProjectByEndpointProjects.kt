/*
 * Exposes a device's project list as a lazy sequence.
 */
package com.zallaro.remote.remote

private val RemoteDeviceUi.findProjectByEndpointProjects: Sequence<RemoteProjectUi>
    get() = projects.asSequence()
