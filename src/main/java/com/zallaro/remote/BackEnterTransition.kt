/*
 * Slides the entering screen in from the left edge over 240 ms, for back navigation.
 */
package com.zallaro.remote

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.navigation.NavBackStackEntry

/**
 * Offset -fullWidth starts the screen fully off-screen left, e.g. -1080 px at 1080 width.
 */
internal val BackEnterTransition: AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition = {
    slideInHorizontally(animationSpec = tween(240)) { fullWidth -> -fullWidth }
}
