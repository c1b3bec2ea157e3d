/*
 * Exposes a device's projects as a lazily evaluated sequence.
 */
package com.zallaro.remote.remote

private val RemoteDeviceUi.createSessionInProjectsOfDevice: Sequence<RemoteProjectUi>
    get() = projects.asSequence()
