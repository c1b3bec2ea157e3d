/*
 * Loads a session file for a chat card, reading it from RcpFileCache when the cached copy has the
 * expected size and otherwise fetching and caching it. The loading flag brackets this IO work. The
 * bytes then either become an inline TextDoc or are saved to Downloads, with a toast reporting
 * failure or the save result.
 */
package com.zallaro.remote.ui.components.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zallaro.remote.data.ConnectionManager
import com.zallaro.remote.ui.components.DimSnackbarVariant
import com.zallaro.remote.ui.components.DimToastState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadRcpFile(
    toast: DimToastState,
    mediaType: String,
    loading: MutableState<Boolean>,
    context: Context,
    sessionId: String,
    fileId: String,
    version: String?,
    size: Long,
    textDoc: MutableState<TextDoc?>,
    name: String,
) {
    loading.value = true
    val bytes = withContext(Dispatchers.IO) {
        // Any failure in the cache read, fetch or cache write becomes null, so a failed cache
        // write also drops the fetched bytes.
        runCatching {
            val cached = RcpFileCache.file(context, sessionId, fileId, version)
            if (RcpFileCache.hasExpectedSize(cached, size)) {
                cached.readBytes()
            } else {
                ConnectionManager.get(context).fetchFileBytes(sessionId, fileId).also { fetched ->
                    RcpFileCache.writeAtomically(cached, fetched, size)
                }
            }
        }.getOrNull()
    }
    loading.value = false
    if (bytes == null) {
        toast.show("加载失败", DimSnackbarVariant.Destructive)
    } else if (isTextLike(mediaType) && bytes.size <= 512 * 1024) {
        textDoc.value = TextDoc(String(bytes, Charsets.UTF_8), isMarkdown(mediaType))
    } else {
        val ok = withContext(Dispatchers.IO) {
            saveToDownloadsAndOpen(context, name, mediaType, bytes)
        }
        toast.show(
            if (ok) "已保存到下载" else "保存失败",
            if (ok) DimSnackbarVariant.Default else DimSnackbarVariant.Destructive,
        )
    }
}
