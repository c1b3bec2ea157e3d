/*
 * Renders a chat file attachment as a tappable card: either a full row with a type icon, the name,
 * a type label and a size, or a small square tile with a single icon. A tap launches loadRcpFile
 * in the composable's coroutine scope. It receives the loading and text-document state holders
 * themselves, so its writes recompose this card; a non-null document opens the full-screen
 * FileTextViewer dialog, and dismissing the dialog sets it back to null. The helpers below pick
 * the icon, the label and the readable size from the media type and name. saveToDownloadsAndOpen
 * writes bytes into the shared Downloads collection and offers a chooser to view them.
 */
package com.zallaro.remote.ui.components.chat

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.zallaro.remote.ui.components.DimIcon
import com.zallaro.remote.ui.components.DimIconButton
import com.zallaro.remote.ui.components.DimMiddleEllipsisText
import com.zallaro.remote.ui.components.DimSpinner
import com.zallaro.remote.ui.components.DimText
import com.zallaro.remote.ui.components.DimToastOverlay
import com.zallaro.remote.ui.components.LocalDimToastState
import com.zallaro.remote.ui.components.MarkdownText
import com.zallaro.remote.ui.components.SyncDimDialogSystemBars
import com.zallaro.remote.ui.icons.DimIcons
import com.zallaro.remote.ui.theme.DimTheme
import java.util.Locale
import kotlinx.coroutines.launch

/** 方形文件 tile（[RcpFileCard] 的 compactIcon 形态）的边长。 */
val COMPACT_FILE_CHIP_SIZE = 32.dp

/** 直接拉取原文预览的文本字节上限。 */
private const val TEXT_PREVIEW_MAX = 512 * 1024

/**
 * 会话文件卡片；点击后加载文件：文本内联预览，其余保存到 Downloads 后外部打开。
 */
@Composable
fun RcpFileCard(
    sessionId: String,
    fileId: String,
    name: String,
    mediaType: String,
    size: Long,
    version: String? = null,
    /** 是否画边框。 */
    showBorder: Boolean = true,
    /** 显示为方形文件 tile。 */
    compactIcon: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val toast = LocalDimToastState.current
    val scope = rememberCoroutineScope()
    val colors = DimTheme.colors
    // Both are kept as MutableState objects rather than plain delegated vars because the holders
    // are handed to loadRcpFile, which can write to them from the coroutine. The delegates below
    // read the same holders, so those writes recompose the card.
    val loadingState = remember { mutableStateOf(false) }
    val textDocState = remember { mutableStateOf<TextDoc?>(null) }
    var loading by loadingState
    var textDoc by textDocState

    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // Press feedback is suppressed while loading, so a press during a load keeps scale and alpha
    // at 1f. The clickable is disabled then anyway.
    val scale by animateFloatAsState(
        targetValue = if (pressed && !loading) 0.985f else 1f,
        animationSpec = tween(durationMillis = 120),
        label = "file-chip-scale",
    )
    val alpha by animateFloatAsState(
        targetValue = if (pressed && !loading) 0.78f else 1f,
        animationSpec = tween(durationMillis = 120),
        label = "file-chip-alpha",
    )
    // Computed once per composition and shared by the accessibility description and the visible
    // caption, so the two never disagree.
    val semanticType = typeLabel(mediaType, name)
    val semanticSize = humanSize(size)

    val shape = if (compactIcon) DimTheme.shapes.sm else DimTheme.shapes.md
    // Order matters here: graphicsLayer comes first so the press scale and fade cover the border
    // too, and clip precedes background so the fill follows the shape. The padding is applied
    // after clickable, so it sits inside the touch area.
    val row = modifier
        .graphicsLayer {
            scaleX = scale
            scaleY = scale
            this.alpha = alpha
        }
        .then(if (compactIcon) Modifier.size(COMPACT_FILE_CHIP_SIZE) else Modifier)
        .clip(shape)
        .background(colors.surfaceAlt.copy(alpha = if (compactIcon) 0.58f else 0.7f))
        .then(if (showBorder) {
            // The tile gets a 1dp border in the full border colour. The row gets 0.5dp with the
            // border alpha scaled by 0.45, so an opaque border colour (alpha 1.0) is drawn at
            // 0.45.
            Modifier.border(
                if (compactIcon) 1.dp else 0.5.dp,
                if (compactIcon) colors.border else colors.border.copy(alpha = colors.border.alpha * 0.45f),
                shape,
            )
        } else {
            Modifier
        })
        .semantics(mergeDescendants = true) {
            // Merging descendants makes screen readers announce the card as one element, for
            // example "report.pdf，PDF，12.3 KB", instead of reading each text separately.
            contentDescription = "$name，$semanticType，$semanticSize"
        }
        .clickable(
            interactionSource = interactionSource,
            indication = null,
            enabled = !loading,
            onClickLabel = "打开文件",
            role = Role.Button,
        ) {
            // loadRcpFile reads the local cache or fetches through the connection, then previews
            // text or saves and opens the file, clearing loading on every path.
            scope.launch {
                // Each tap starts a new coroutine in the composition scope, which is cancelled if
                // the card leaves composition. Repeat taps are blocked only while loading is true.
                loadRcpFile(toast, mediaType, loadingState, context, sessionId, fileId, version, size, textDocState, name)
            }
        }
        .then(if (!compactIcon) Modifier.padding(horizontal = 10.dp, vertical = DimTheme.spacing.sm) else Modifier)

    Row(
        modifier = row,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The tile shows no name or size, so the merged semantics description is its only text;
        // during loading a spinner replaces the generic file icon.
        if (compactIcon) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                if (loading) DimSpinner(size = 16.dp)
                else DimIcon(DimIcons.file, colors.primary, size = 18.dp)
            }
        } else {
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(DimTheme.shapes.sm)
                    .background(colors.primary.copy(alpha = 0.10f)),
                contentAlignment = Alignment.Center,
            ) {
                DimIcon(semanticFileIcon(mediaType, name), colors.primary, size = 19.dp)
            }
            Spacer(Modifier.width(DimTheme.spacing.sm))
            // A weight with fill = false lets the text column shrink to leave room for the
            // trailing icon without stretching past its content, so the chevron sits right after a
            // short name.
            Column(
                modifier = Modifier.weight(1f, fill = false),
                verticalArrangement = Arrangement.spacedBy(1.dp),
            ) {
                DimMiddleEllipsisText(name, DimTheme.type.label, colors.foreground)
                DimText(
                    "$semanticType · $semanticSize",
                    DimTheme.type.caption,
                    colors.contentSecondary,
                    maxLines = 1,
                )
            }
            Spacer(Modifier.width(DimTheme.spacing.sm))
            // The trailing chevron is swapped for a spinner while a load runs, matching the
            // disabled click state.
            if (loading) DimSpinner(size = 18.dp)
            else DimIcon(DimIcons.chevronRight, colors.tertiaryForeground, size = 15.dp)
        }
    }

    // 全屏就地预览（markdown/文本），带文件名和关闭按钮。
    textDoc?.let { d ->
        FileTextViewer(
            name = name,
            doc = d,
            onDismiss = { textDoc = null },
        )
    }
}

/** 全屏就地预览（markdown / 代码 / 纯文本）。 */
@Composable
private fun FileTextViewer(
    name: String,
    doc: TextDoc,
    onDismiss: () -> Unit,
) {
    val colors = DimTheme.colors
    // Turning off the platform default width lets the dialog span the whole screen, which
    // fillMaxSize inside then uses for a full-screen viewer.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        SyncDimDialogSystemBars()
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colors.background)
                    .statusBarsPadding(),
                verticalArrangement = Arrangement.Top,
            ) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = DimTheme.spacing.md, vertical = DimTheme.spacing.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    DimText(name, DimTheme.type.label, colors.foreground,
                        modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    DimIconButton(icon = DimIcons.x, onClick = onDismiss)
                }
                // The body scrolls vertically. Plain text also gets a horizontal scroll, which
                // measures it with unbounded width, so long code lines extend sideways instead of
                // wrapping.
                Box(Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                    .navigationBarsPadding().padding(DimTheme.spacing.md)) {
                    if (doc.markdown) {
                        MarkdownText(doc.content, colors.foreground)
                    } else {
                        DimText(doc.content, DimTheme.type.mono, colors.foreground,
                            modifier = Modifier.horizontalScroll(rememberScrollState()))
                    }
                }
            }
            // A dialog is its own window above the activity, so toasts raised while the viewer is
            // open need an overlay drawn inside it. Placing it after the Column in the Box draws
            // it on top.
            DimToastOverlay(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .padding(horizontal = DimTheme.spacing.lg, vertical = DimTheme.spacing.sm),
            )
        }
    }
}

/** 是否可作为纯文本/代码内联拉取预览（排除 text/html）。 */
internal fun isTextLike(mediaType: String): Boolean {
    // HTML is rejected before the "text/" prefix test would accept it. For example, "text/csv" is
    // accepted, "application/json" is accepted by exact match, and "application/ld+json" is not.
    if (mediaType == "text/html") return false
    return mediaType.startsWith("text/") ||
        mediaType == "application/json" || mediaType == "application/xml"
}

/** 是否按 markdown 正文渲染。 */
internal fun isMarkdown(mediaType: String): Boolean = mediaType == "text/markdown"

private fun semanticFileIcon(mediaType: String, name: String): ImageVector {
    // With no dot the default is an empty extension, so "README" gives "" and "archive.tar.gz"
    // gives "gz".
    val ext = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
    // The first matching branch wins. A file named "data.csv" sent as "text/csv" gets the table
    // icon because the spreadsheet branch is checked before the generic text branch.
    return when {
        mediaType.startsWith("image/") -> DimIcons.image
        mediaType.contains("spreadsheet") || mediaType.contains("excel") ||
            ext in setOf("xls", "xlsx", "csv") -> DimIcons.table
        mediaType.contains("presentation") || mediaType.contains("powerpoint") ||
            ext in setOf("ppt", "pptx") -> DimIcons.presentation
        ext in setOf("zip", "tar", "gz", "7z", "rar") -> DimIcons.archive
        mediaType == "application/pdf" || mediaType.startsWith("text/") ||
            mediaType.contains("json") || mediaType.contains("xml") -> DimIcons.fileText
        else -> DimIcons.file
    }
}

/** 人类可读体积：<1KB 显示 B；<1MB 显示 KB；否则 MB。 */
private fun humanSize(bytes: Long): String = when {
    // Examples: 1023 gives "1023 B", 1536 gives "1.5 KB", and 5242880 gives "5.0 MB". The format
    // uses the default locale, so the decimal separator may be a comma.
    bytes < 1024L -> "$bytes B"
    bytes < 1024L * 1024L -> "${"%.1f".format(bytes / 1024.0)} KB"
    else -> "${"%.1f".format(bytes / (1024.0 * 1024.0))} MB"
}

/** 文件类型语义标签：Markdown / 网页 / PDF / Word / Excel / PPT / 扩展名 / 通用兜底。 */
private fun typeLabel(mediaType: String, name: String): String = when {
    // Branches are tried in order, so markdown and HTML are labelled before the generic "text/"
    // branch. The "word" substring matches both "application/msword" and the wordprocessingml
    // type.
    mediaType == "text/markdown" -> "Markdown"
    mediaType == "text/html" -> "网页"
    mediaType == "application/pdf" -> "PDF"
    mediaType.contains("word") -> "Word"
    mediaType.contains("spreadsheet") || mediaType.contains("excel") -> "Excel"
    mediaType.contains("presentation") || mediaType.contains("powerpoint") -> "PPT"
    // For other text types the label is the extension. With no dot the default "代码" is returned,
    // for example "Makefile" as text/plain. A name ending in a dot yields an empty extension,
    // which becomes "文本"; "main.kt" gives "kt".
    mediaType.startsWith("text/") -> name.substringAfterLast('.', "代码")
        .let { if (it.isEmpty()) "文本" else it }
    else -> name.substringAfterLast('.', "文件").let { if (it.isNotEmpty()) it else "文件" }
}

/**
 * 把字节写入 MediaStore Downloads（Download/DimRemote），然后尝试用系统的"选择应用"
 * 打开该文件。@return true 表示已写入 Downloads（无论是否有阅读器可打开）。
 */
internal fun saveToDownloadsAndOpen(context: Context, name: String, mediaType: String, bytes: ByteArray): Boolean =
    runCatching {
        // A blank media type falls back to the generic binary type so the row still carries a MIME
        // type.
        val mime = mediaType.ifBlank { "application/octet-stream" }
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name)
            put(MediaStore.Downloads.MIME_TYPE, mime)
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/DimRemote")
            // The pending flag keeps the entry hidden from other apps while its bytes are written;
            // it is cleared after the write below.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        // runCatching is inline, so this return false leaves saveToDownloadsAndOpen directly
        // without passing through getOrDefault.
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return false
        // When no stream can be opened or the write fails, the row is deleted before returning false.
        try {
            resolver.openOutputStream(uri)?.use { it.write(bytes) } ?: run {
                resolver.delete(uri, null, null); return false
            }
        } catch (e: Exception) {
            // The exception is rethrown after the row is removed, so runCatching turns it into a
            // false result.
            resolver.delete(uri, null, null); throw e
        }
        // Clearing the pending flag publishes the finished file to other apps, including the
        // viewer launched next.
        resolver.update(uri, ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }, null, null)

        val open = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mime)
            // The read-permission flag lets whichever app the user picks read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // When no activity handles the type, nothing is launched, but the result stays true
        // because the file is already saved.
        if (open.resolveActivity(context.packageManager) != null) {
            context.startActivity(Intent.createChooser(open, "打开文件"))
        }
        // True means the bytes reached Downloads. Any exception thrown in the block, including
        // from insert, update or startActivity, becomes false through getOrDefault.
        true
    }.getOrDefault(false)
