/*
 * Wraps navigateToScanPairCode on a held NavHostController as a no-argument callback.
 */
package com.zallaro.remote

import androidx.navigation.NavHostController

internal class ScanPairCodeReference(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.navigateToScanPairCode()
    }
}
