/*
 * Builds the model providers row in settings, with a fixed title and subtitle, a muted chevron at
 * the end, and a click that calls onOpenModelProviders.
 */
package com.zallaro.remote.settings

import androidx.compose.runtime.Composable
import com.zallaro.remote.ui.components.DimListItem
import com.zallaro.remote.ui.theme.DimColors

@Composable
fun ModelProvidersContent(
    onOpenModelProviders: () -> Unit,
    c: DimColors,
) {
    DimListItem(
        title = "模型供应",
        subtitle = "管理所选电脑上的供应商和模型",
        onClick = onOpenModelProviders,
        trailing = { Chevron(c.mutedForeground) },
    )
}
