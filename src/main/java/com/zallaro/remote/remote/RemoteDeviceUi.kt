/*
 * A remote device and its projects, shaped for display.
 */
package com.zallaro.remote.remote

data class RemoteDeviceUi(
    val id: String,
    val name: String,
    val platform: String,
    val hostPublicKey: String,
    val status: String,
    val projects: List<RemoteProjectUi>,
) {
    /**
     * This is an exact, case-sensitive match, so any other status counts as offline.
     */
    val online: Boolean get() = status == "online"
}
