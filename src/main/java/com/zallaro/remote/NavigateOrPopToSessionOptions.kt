/*
 * Navigation options setting launchSingleTop, avoiding a second copy of the top destination.
 */
package com.zallaro.remote

import androidx.navigation.NavOptionsBuilder

internal object NavigateOrPopToSessionOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(navigate: NavOptionsBuilder) {
        navigate.launchSingleTop = true
    }
}
