package com.zallaro.remote.remote

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.zallaro.remote.ui.components.DimPanel
import com.zallaro.remote.ui.components.DimScaffold
import com.zallaro.remote.ui.components.DimTopBar
import com.zallaro.remote.ui.theme.DimTheme

@Composable
private fun SignedInHomeRefreshBox(
    signedIn: RemoteHomeState.SignedIn,
    onRefresh: () -> Unit,
    modifier: Modifier,
    content: @Composable () -> Unit,
) {
    val colors = DimTheme.colors
    // Computed once so the pull state and the indicator always agree; with no devices listed it
    // stays false even during a user-started refresh.
    val refreshIndicatorActive = remoteHomeRefreshIndicatorActive(signedIn)
    val pullRefreshState = rememberPullRefreshState(
        refreshing = refreshIndicatorActive,
        onRefresh = onRefresh,
    )
    // The pullRefresh modifier on this box picks up overscroll from scrollable content inside it,
    // so pulling the list starts onRefresh.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.background)
            .pullRefresh(pullRefreshState),
        contentAlignment = Alignment.TopStart,
    ) {
        content()
        // Placed after content so it draws on top of it; with scale off it does not grow or shrink
        // with pull distance.
        PullRefreshIndicator(
            refreshing = refreshIndicatorActive,
            state = pullRefreshState,
            modifier = Modifier.align(Alignment.TopCenter),
            backgroundColor = colors.surface,
            contentColor = colors.primary,
            scale = false,
        )
    }
}

// The pull indicator shows only for a user-started refresh while devices are listed.
fun remoteHomeRefreshIndicatorActive(
    state: RemoteHomeState.SignedIn,
): Boolean = state.userRefreshing && state.devices.isNotEmpty()

/**
 * Offers only a back action and a fixed message; nothing here triggers a refresh.
 */
@Composable
private fun SignedOutProjectScreen(onBack: () -> Unit, modifier: Modifier) {
    DimScaffold(
        modifier = modifier,
        topBar = {
            DimTopBar(
                "Remote",
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) {
        DimPanel(
            content = { Text("Zallaro on a desktop must load the relay config before it can appear here.") },
        )
    }
}
