/*
 * Tracks one math render as Loading, Ready with a RenderedMath, or Failed.
 */
package com.zallaro.remote.ui.components

internal sealed interface MathRenderState {
    data object Loading : MathRenderState
    data class Ready(val rendered: RenderedMath) : MathRenderState
    data object Failed : MathRenderState
}
