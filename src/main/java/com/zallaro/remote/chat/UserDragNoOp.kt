/*
 * An internal no-argument callback that does nothing, visible across the module unlike the private
 * ones.
 */
package com.zallaro.remote.chat

internal object UserDragNoOp : () -> Unit {
    override fun invoke() = Unit
}
