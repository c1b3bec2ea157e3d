/*
 * Exposes a device's project list as a lazily evaluated sequence.
 */
package com.zallaro.remote.remote

private val RemoteDeviceUi.connectProjects: Sequence<RemoteProjectUi>
    get() = projects.asSequence()
