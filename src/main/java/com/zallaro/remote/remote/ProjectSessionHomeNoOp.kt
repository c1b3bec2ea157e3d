/*
 * A callback that does nothing when invoked.
 */
package com.zallaro.remote.remote

private object ProjectSessionHomeNoOp : () -> Unit {
    override fun invoke() {
    }
}
