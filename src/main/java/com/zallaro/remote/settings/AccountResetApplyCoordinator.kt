/*
 * Process-wide set of reset targets currently being applied, preventing concurrent applies of one
 * target.
 */
package com.zallaro.remote.settings

internal object AccountResetApplyCoordinator {
    private val activeTargets = mutableSetOf<String>()

    fun acquire(target: String): Boolean = synchronized(activeTargets) {
        activeTargets.add(target)
    }

    fun release(target: String): Boolean = synchronized(activeTargets) {
        activeTargets.remove(target)
    }
}
