/*
 * Rather than supply a DimToastState, invoking this throws IllegalStateException through error().
 */
package com.zallaro.remote.ui.components

internal object DimToastStateMissing : () -> DimToastState {
    override fun invoke(): DimToastState {
        error("DimToastState is missing; wrap app content in DimToastHost")
    }
}
