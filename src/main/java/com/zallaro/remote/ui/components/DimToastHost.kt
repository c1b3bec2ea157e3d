package com.zallaro.remote.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.zallaro.remote.ui.theme.DimTheme
import kotlinx.coroutines.delay

private const val TOAST_VISIBLE_MILLIS = 2_400L

/** The toast state of the enclosing DimToastHost; reading it outside one throws. */
val LocalDimToastState = staticCompositionLocalOf(DimToastStateMissing)

/** Supplies a DimToastState to [content] and shows its toasts above it. */
@Composable
fun DimToastHost(content: @Composable () -> Unit) {
    val state = remember { DimToastState() }
    CompositionLocalProvider(LocalDimToastState provides state) {
        Box(Modifier.fillMaxSize()) {
            content()
            DimToastOverlay(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .padding(horizontal = DimTheme.spacing.lg, vertical = DimTheme.spacing.sm),
            )
        }
    }
}

/**
 * Shows the current toast of LocalDimToastState for a moment, then dismisses it. A window of its
 * own, such as a dialog, places one inside to show toasts above itself.
 */
@Composable
fun DimToastOverlay(modifier: Modifier = Modifier) {
    val state = LocalDimToastState.current
    val toast = state.current ?: return
    // Keyed on the id, so a newer toast restarts the timer.
    LaunchedEffect(toast.id) {
        delay(TOAST_VISIBLE_MILLIS)
        state.dismiss(toast.id)
    }
    DimSnackbar(
        message = toast.message,
        variant = toast.variant,
        modifier = modifier,
        onDismiss = { state.dismiss(toast.id) },
    )
}
