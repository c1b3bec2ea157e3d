/*
 * Latches on the first non-null upgrade recorded: record returns true only that once, and false on
 * every later call.
 */
package com.zallaro.remote.upgrade

internal class AppUpgradeProcessPresentationState {
    private var hasDetectedAvailableUpdate = false

    fun record(available: AppUpgradeInfo?): Boolean =
        if (available != null && !hasDetectedAvailableUpdate) {
            hasDetectedAvailableUpdate = true
            true
        } else {
            false
        }
}
