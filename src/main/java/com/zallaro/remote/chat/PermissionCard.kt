/*
 * Adapts a ChatItem.PermissionRequest to the shared PermissionCard composable, passing the
 * request's requestId to the approve or deny callback.
 */
package com.zallaro.remote.chat

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.zallaro.remote.ui.components.chat.PermissionCard as SharedPermissionCard

@Composable
fun PermissionCard(
    item: ChatItem.PermissionRequest,
    onApprove: (String) -> Unit,
    onDeny: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A null toolInput is passed on as its empty value.
    SharedPermissionCard(
        item.toolName,
        item.toolInput.orEmpty(),
        item.reason,
        { onApprove(item.requestId) },
        { onDeny(item.requestId) },
        modifier,
    )
}
