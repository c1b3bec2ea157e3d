/*
 * Tracks one Mermaid render as Loading, Ready holding SVG markup, or Failed.
 */
package com.zallaro.remote.ui.components

internal sealed interface MermaidState {
    data object Loading : MermaidState
    data class Ready(val svg: String) : MermaidState
    data object Failed : MermaidState
}
