/*
 * Shared do-nothing callback: invoking it simply returns Unit.
 */
package com.zallaro.remote.ui.components

internal object DimBottomSheetNoOp : () -> Unit {
    override fun invoke() = Unit
}
