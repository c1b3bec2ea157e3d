/*
 * Renders the attachment at the given index as a file card with the compact icon, passing its
 * session and file ids, name, media type, size and version. An index outside items throws.
 */
package com.zallaro.remote.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.zallaro.remote.ui.components.chat.RcpFileCard

private class AttachmentFileCardItem(
    private val items: List<ChatItem.FileMessage>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        RcpFileCard(
            mediaType = item.mediaType,
            sessionId = item.sessionId,
            fileId = item.fileId,
            name = item.name,
            size = item.size,
            version = item.version,
            compactIcon = true,
        )
    }
}
