/*
 * Zero-argument action that does nothing, for places that need a click handler.
 */
package com.zallaro.remote.settings

private object NoOpAction : () -> Unit {
    override fun invoke() {}
}
