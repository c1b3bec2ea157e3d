/*
 * Slides the leaving screen out to the right over 240 ms, for back navigation.
 */
package com.zallaro.remote

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideOutHorizontally
import androidx.navigation.NavBackStackEntry

/**
 * Offset fullWidth ends the screen fully off-screen right, e.g. 1080 px at 1080 width.
 */
internal val BackExitTransition: AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition = {
    slideOutHorizontally(animationSpec = tween(240)) { fullWidth -> fullWidth }
}
