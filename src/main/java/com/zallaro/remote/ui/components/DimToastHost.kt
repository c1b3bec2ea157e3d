package com.zallaro.remote.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.delay

private const val TOAST_VISIBLE_MILLIS = 2_400L

/** The toast state of the enclosing DimToastHost; reading it outside one throws. */
val LocalDimToastState = staticCompositionLocalOf(DimToastStateMissing)

/** Supplies a DimToastState to [content] and shows its current toast above it for a moment. */
@Composable
fun DimToastHost(content: @Composable () -> Unit) {
    val state = remember { DimToastState() }
    CompositionLocalProvider(LocalDimToastState provides state) {
        Box(Modifier.fillMaxSize()) {
            content()
            val toast = state.current
            if (toast != null) {
                // Keyed on the id, so a newer toast restarts the timer.
                LaunchedEffect(toast.id) {
                    delay(TOAST_VISIBLE_MILLIS)
                    state.dismiss(toast.id)
                }
                DimSnackbar(
                    message = toast.message,
                    variant = toast.variant,
                    modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding(),
                )
            }
        }
    }
}
