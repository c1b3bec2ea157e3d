package com.zallaro.remote.remote

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.zallaro.remote.ui.components.DimText
import com.zallaro.remote.ui.theme.DimTheme

@Composable
private fun ErrorBanner(text: String) {
    val colors = DimTheme.colors
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.destructive.copy(alpha = 0.12f))
            .padding(DimTheme.spacing.lg, DimTheme.spacing.sm)
    ) {
        // The text stops at two lines and ends in an ellipsis, so a long message cannot make the
        // banner taller.
        DimText(text, style = DimTheme.type.caption, color = colors.destructive, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}
private fun remoteHomeScreenState(state: State<RemoteHomeState>) = state.value
private fun remoteProjectScreenState(state: State<RemoteHomeState>) = state.value
private fun remoteLoginButtonEnabled(state: State<Boolean>) = state.value
internal fun signedInSetField25(state: MutableState<String>, value: String) { state.value = value }
private fun signedInSetField28(state: MutableState<String>, value: String) { state.value = value }
private fun machineFilterChipSelected(state: State<Boolean>) = state.value
internal fun projectSessionSetField50(state: MutableState<String>, value: String) { state.value = value }
// True when the normalized point lies inside one of the two protected rectangles.
fun remoteLoginParticleIsProtected(x: Float, y: Float): Boolean {
    // Both ranges include their end points, so x and y lie on the 0..1 scale. For example, (0.5,
    // 0.3) falls in the upper box and returns true, while (0.02, 0.8) misses the lower box because
    // x is below 0.04.
    return ( x in 0.11f..0.89f && y in 0.24f..0.52f ) || ( x in 0.04f..0.96f && y in 0.74f..0.90f )
}
