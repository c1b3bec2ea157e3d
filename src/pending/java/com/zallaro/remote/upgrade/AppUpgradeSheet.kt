package com.zallaro.remote.upgrade

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.zallaro.remote.ui.components.DimButton
import com.zallaro.remote.ui.components.DimButtonVariant
import com.zallaro.remote.ui.components.DimText
import com.zallaro.remote.ui.components.DimBottomSheet
import com.zallaro.remote.ui.theme.DimTheme
import java.io.File

@Composable
fun AppUpgradeSheet(
    state: AppUpgradeUiState,
    onDownload: () -> Unit,
    onDismiss: () -> Unit,
    onSkip: () -> Unit
) {
    // Nothing is drawn when no update is available.
    val update = state.available ?: return
    val context = LocalContext.current
    val downloading = state.downloadState == AppUpgradeDownloadState.Downloading
    // Ready also requires a non-null apk, so the requireNotNull in the install click cannot fail.
    val ready = state.downloadState == AppUpgradeDownloadState.Ready && state.apk != null
    val color = DimTheme.colors
    // Forced updates, and any update mid-download, cannot be dismissed. The skip button below is
    // hidden under the same condition.
    DimBottomSheet(
        onDismiss = onDismiss,
        dismissible = !update.updateType.forced && !downloading,
        scrimColor = color.scrim.copy(alpha = color.scrim.alpha * 0.65f)
    ) {
        DimText("发现新版本 ${update.versionName}", DimTheme.type.title, color.foreground)
        Spacer(Modifier.height(DimTheme.spacing.md))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 144.dp)
                .verticalScroll(rememberScrollState())
        ) {
            DimText(update.features, DimTheme.type.body, color.mutedForeground)
        }
        if (downloading) {
            Spacer(Modifier.height(DimTheme.spacing.xl))
            state.progress?.let {
                // Progress is a percentage, so 42 becomes 0.42. A null progress falls back to the
                // indeterminate bar.
                LinearProgressIndicator({ it / 100f }, Modifier.fillMaxWidth(), color.primary, color.surfaceAlt)
            } ?: LinearProgressIndicator(Modifier.fillMaxWidth(), color.primary, color.surfaceAlt)
        }
        Spacer(Modifier.height(DimTheme.spacing.xl))
        if (downloading) {
            Box(
                modifier = Modifier.fillMaxWidth().clip(DimTheme.shapes.full)
                    .background(color.primary.copy(alpha = 0.18f)).padding(vertical = DimTheme.spacing.md),
                contentAlignment = Alignment.Center
            ) {
                DimText(state.progress?.let { "下载中 $it%" } ?: "下载中…", DimTheme.type.headline, color.primary)
            }
        } else {
            DimButton(
                text = if (ready) "安装" else "立即更新",
                modifier = Modifier.fillMaxWidth(),
                onClick = { if (ready) openApkInstaller(context, requireNotNull(state.apk)) else onDownload() }
            )
        }
        if (!update.updateType.forced && !downloading) {
            Spacer(Modifier.height(DimTheme.spacing.sm))
            DimButton("稍后更新", DimButtonVariant.Ghost, Modifier.fillMaxWidth(), onClick = onSkip)
        }
        if (update.officialSite != null && !downloading) {
            Spacer(Modifier.height(DimTheme.spacing.xs))
            DimButton("前往官网升级", DimButtonVariant.Ghost, Modifier.fillMaxWidth()) {
                openExternalUrl(context, update.officialSite)
            }
        }
    }
}

private fun openExternalUrl(context: Context, url: String) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

private fun openApkInstaller(context: Context, apk: File) {
    // Without the unknown-sources permission, send the user to the settings screen first
    if (!context.packageManager.canRequestPackageInstalls()) {
        context.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        // Returns without installing, so after granting the permission the user taps the install
        // button again.
        return
    }
    // The authority must match the FileProvider declared for this package, and the file must sit
    // under one of its configured paths, or getUriForFile throws.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
    // The read grant lets the installer open the content URI. NEW_TASK is needed because the
    // context may not be an Activity.
    context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
}
