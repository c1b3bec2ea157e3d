/*
 * Navigation options that set launchSingleTop, so no duplicate top entry is pushed.
 */
package com.zallaro.remote

import androidx.navigation.NavOptionsBuilder

internal object NavigateBackToRemoteOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(navigate: NavOptionsBuilder) {
        navigate.launchSingleTop = true
    }
}
