/*
 * Sets launchSingleTop on the navigation options builder it is given.
 */
package com.zallaro.remote

import androidx.navigation.NavOptionsBuilder

internal object NavigateToAccountOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(navigate: NavOptionsBuilder) {
        navigate.launchSingleTop = true
    }
}
