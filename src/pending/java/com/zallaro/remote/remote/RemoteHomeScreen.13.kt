package com.zallaro.remote.remote

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zallaro.remote.ui.theme.DimTheme
import kotlinx.coroutines.flow.distinctUntilChanged

@Composable
private fun ProjectSessionList(
    project: RemoteProjectUi,
    loading: Boolean,
    connectingSessionKey: String?,
    interactionBlocked: Boolean,
    onOpenSession: (String, String, String, String) -> Unit,
    bottomContentInset: Dp,
    modifier: Modifier,
) {
    val colors = DimTheme.colors
    val listState = rememberLazyListState()
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current

    // Dismiss focus and the keyboard once the list starts scrolling.
    LaunchedEffect(listState, focusManager, keyboardController) {
        // distinctUntilChanged means this runs once when scrolling starts, not on every frame.
        snapshotFlow { listState.isScrollInProgress }
            .distinctUntilChanged()
            .collect { scrolling ->
                if (scrolling) {
                    focusManager.clearFocus(true)

                    keyboardController?.hide()
                }
            }
    }

    LazyColumn(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.background),
        state = listState,
        contentPadding = PaddingValues(top = 8.dp, bottom = bottomContentInset + 24.dp),
    ) {
        // The offline banner has no return, so it sits above whichever state follows.
        if (!project.online) {
            item(key = "offline-project-banner:${project.id}") {
                OfflineProjectBanner()
            }
        }

        // Existing sessions take priority over every state below, so a reload never swaps visible
        // rows for the spinner. Each branch returns, so only one state renders.
        if (project.sessions.isNotEmpty()) {
            items(
                project.sessions,
                key = { session -> "${project.id}:${session.id}" },
            ) { session ->
                ProjectSessionRow(
                    project = project,
                    session = session,
                    connectingSessionKey = connectingSessionKey,
                    interactionBlocked = interactionBlocked,
                    onOpenSession = onOpenSession,
                )
            }
            return@LazyColumn
        }

        // The spinner shows only before the first load; reloading an already loaded empty project
        // keeps the empty state.
        if (loading && !project.sessionsLoaded) {
            item(key = "loading:${project.id}") {
                SessionListLoading()
            }
            return@LazyColumn
        }

        if (!project.sessionsLoaded) {
            item(key = "placeholder:${project.id}") {
                SessionListPlaceholder()
            }
            return@LazyColumn
        }

        // Reached only when sessions are loaded and the list is empty.
        item(key = "empty:${project.id}") {
            SessionListEmpty()
        }
    }
}
