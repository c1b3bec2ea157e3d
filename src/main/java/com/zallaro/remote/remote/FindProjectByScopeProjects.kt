/*
 * Exposes a device's projects as a lazily evaluated sequence.
 */
package com.zallaro.remote.remote

private val RemoteDeviceUi.findProjectByScopeProjects: Sequence<RemoteProjectUi>
    get() = projects.asSequence()
