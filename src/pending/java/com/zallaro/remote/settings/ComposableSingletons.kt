/*
 * Holds reusable composable lambdas in two singleton objects. One is a muted chevron for the
 * settings screen. The rest serve the provider settings screen: a muted 18 dp chevron icon, a
 * fixed-text list row, an 18 dp spinner, and a loading placeholder that passes that spinner in as
 * each row's trailing content.
 */
package com.zallaro.remote.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.zallaro.remote.ui.components.DimIcon
import com.zallaro.remote.ui.components.DimListItem
import com.zallaro.remote.ui.components.DimSpinner
import com.zallaro.remote.ui.icons.DimIcons
import com.zallaro.remote.ui.theme.DimTheme

object `ComposableSingletons$SettingsScreenKt` {
    internal var `lambda-1`: @Composable () -> Unit = {
        val color = DimTheme.colors.mutedForeground
        Chevron(color)
    }
}

object `ComposableSingletons$ProviderSettingsScreenKt` {
    internal var `lambda-1`: @Composable () -> Unit = {
        val color = DimTheme.colors.mutedForeground
        DimIcon(DimIcons.chevronRight, color, size = 18.dp)
    }

    internal var `lambda-2`: @Composable () -> Unit = {
        DimListItem("暂无可管理的供应商")
    }

    internal var `lambda-3`: @Composable () -> Unit = {
        DimSpinner(size = 18.dp)
    }

    // Loading placeholder: three divided rows, each with a spinner.
    internal var `lambda-4`: @Composable () -> Unit = {
        repeat(3) { index ->
            if (index > 0) {
                // The divider is skipped for index 0, so three rows get two dividers, one between
                // each pair.
                SettingsDivider()
            }
            DimListItem(
                "正在读取模型供应…",
                trailing = `lambda-3`
            )
        }
    }
}
