/*
 * Wraps a back callback as a composable lambda that draws a DimBackButton, which calls it on
 * click.
 */
package com.zallaro.remote.chat

import androidx.compose.runtime.Composable

import com.zallaro.remote.ui.components.DimBackButton

private class ChatSettingsBackButton(
    private val onBack: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        DimBackButton(onClick = onBack)
    }
}
