/*
 * Accepts a toggle value and discards it, so toggling has no effect.
 */
package com.zallaro.remote.remote

private object ProjectSessionHomeIgnoreToggle : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
    }
}
