/*
 * Holds two composable lambdas as single shared instances; lambda2 renders lambda1's DesignGallery
 * inside DimToastHost.
 */
package com.zallaro.remote

import androidx.compose.runtime.Composable
import com.zallaro.remote.ui.components.DimToastHost
import com.zallaro.remote.ui.gallery.DesignGallery

// Shared composable lambdas for MainActivity content.
internal object ComposableSingletonsMainActivity {

    @JvmField
    val lambda1: @Composable () -> Unit = {
        DesignGallery()
    }

    @JvmField
    val lambda2: @Composable () -> Unit = {
        DimToastHost(lambda1)
    }
}
