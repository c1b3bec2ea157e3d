/*
 * Pairs an agent activity row with the IntRect bounds of its anchor.
 */
package com.zallaro.remote.chat

import androidx.compose.ui.unit.IntRect

internal data class AgentActivityRowMenu(
    val row: AgentActivityPresentationRow,
    val anchorBounds: IntRect,
)
