/*
 * Builds the chat composer around one draft: text and attachments live in a ComposerDraftState
 * keyed by draftKey, pickers and the camera add attachments to it in the background, and a send
 * passes both to the caller and clears them only when the caller returns true. At most one action
 * menu is open at a time, held in activeMenu. openMenu, dismissMenu and dismissPopupMenu change it
 * together with the interaction-shield and settings open/close callbacks, and a timestamped
 * recentPopupDismissal stops the tap that closed a popup from opening it again. A camera shot goes
 * through a permission request, a cache file shared through FileProvider, and a saveable pending
 * path that is read back when the camera returns. readComposerAttachment then resolves each picked
 * item's name, media type and bytes on the IO dispatcher.
 */
package com.zallaro.remote.chat

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.provider.OpenableColumns
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.core.content.FileProvider
import com.zallaro.remote.rcp.OutgoingAttachment
import com.zallaro.remote.ui.components.DimButton
import com.zallaro.remote.ui.components.DimButtonVariant
import com.zallaro.remote.ui.components.DimIconButton
import com.zallaro.remote.ui.components.DimListItem
import com.zallaro.remote.ui.components.DimSnackbarVariant
import com.zallaro.remote.ui.components.DimText
import com.zallaro.remote.ui.components.DimToastState
import com.zallaro.remote.ui.components.LocalDimToastState
import com.zallaro.remote.ui.i18n.mobileString
import com.zallaro.remote.ui.icons.DimIcons
import com.zallaro.remote.ui.theme.DimTheme
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** What the file picker offers: any document type. */
internal val COMPOSER_FILE_MIME_TYPES = arrayOf("*/*")

/** A popup dismissed by a tap on its own button must not reopen on that same tap. */
private const val POPUP_REOPEN_GUARD_MS = 300L

/**
 * The chat composer: the input card with its attachment strip, and the control rail with the
 * attachment, mode, model, reasoning and permission menus. Sending hands the text and attachments
 * to [onSend]; a true result clears the draft.
 */
@Composable
internal fun InputBar(
    onSend: (String, List<OutgoingAttachment>) -> Boolean,
    settings: ChatSettingsUiState,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    placeholder: String = "输入消息…",
    onRefreshSettings: () -> Unit = {},
    onCloseSettings: () -> Unit = {},
    onStop: () -> Unit = {},
    onModeChange: (String) -> Unit = {},
    onToolPermissionChange: (String) -> Unit = {},
    onModelChange: (String, String) -> Unit = { _, _ -> },
    onReasoningChange: (String, String) -> Unit = { _, _ -> },
    onMenuInteractionShieldChange: (Boolean) -> Unit = {},
    supportsAttachments: Boolean = true,
    showSettings: Boolean = true,
    showStop: Boolean = false,
    sendWillQueue: Boolean = false,
    draftKey: String = "",
    draft: ComposerDraftState = remember(draftKey) { ComposerDraftState() },
    draftRecoveryRequest: ComposerDraftRecovery? = null,
    onDraftRecoveryHandled: (Long) -> Unit = {},
    editingQueuedSend: Boolean = false,
    onCancelQueuedEdit: () -> Unit = {},
    activityStripInset: Dp? = null,
) {
    val context = LocalContext.current
    val toast = LocalDimToastState.current
    val scope = rememberCoroutineScope()
    // Menu state, the dismissal record and the full-access confirmation are keyed on draftKey, so
    // switching to another draft starts with no menu open and no confirmation pending.
    val activeMenu = remember(draftKey) { mutableStateOf<ComposerActionMenu?>(null) }
    val recentPopupDismissal = remember(draftKey) { mutableStateOf<Pair<ComposerActionMenu, Long>?>(null) }
    val confirmFullAccess = remember(draftKey) { mutableStateOf(false) }
    // Saveable because the camera app can outlive this activity instance. TakePicture only reports
    // success or failure, so this path is the only way to find the shot afterwards.
    val pendingCameraPath = rememberSaveable { mutableStateOf<String?>(null) }
    // Window bounds of the control rail, updated on every layout; the menu popup is placed against
    // them.
    val anchorBounds = remember { mutableStateOf(IntRect.Zero) }
    val photoCaptureFailedMessage = mobileString("composer.photoCaptureFailed")
    val cameraUnavailableMessage = mobileString("composer.cameraUnavailable")
    val cameraPermissionMessage = mobileString("composer.cameraPermissionRequired")

    // Each URI is loaded in its own coroutine, and each result is appended to the draft when that
    // load finishes. A failing URI only shows a toast, so if three files are picked and the second
    // fails, two attachments are added.
    fun addAttachments(uris: List<Uri>) {
        uris.forEach { uri ->
            scope.launch {
                runCatching { ComposerAttachmentLoader(context, uri).invoke() }
                    .onSuccess { draft.attachments.value = draft.attachments.value + it }
                    .onFailure { toast.show(it.message ?: "无法读取附件", DimSnackbarVariant.Destructive) }
            }
        }
    }
    // Both pickers hand their list of URIs straight to addAttachments; a cancelled pick delivers
    // an empty list and adds nothing.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(), ::addAttachments)
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments(), ::addAttachments)
    // The pending path is taken and cleared before anything else, so it can never be applied to a
    // later shot.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        val path = pendingCameraPath.value
        pendingCameraPath.value = null
        // A success attaches the file through the same loader as picked files, and a cancelled or
        // failed capture shows a plain toast. A success with no stored path adds nothing.
        if (taken && path != null) addAttachments(listOf(Uri.fromFile(File(path)))) else if (!taken) toast.show(photoCaptureFailedMessage)
    }
    // The camera starts only once the permission result comes back granted. A refusal ends with a
    // destructive toast and no file is created.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            launchCamera(context, photoCaptureFailedMessage, cameraLauncher, cameraUnavailableMessage, pendingCameraPath, toast)
        } else {
            toast.show(cameraPermissionMessage, DimSnackbarVariant.Destructive)
        }
    }

    // A recovered draft (a queued send opened for editing) replaces the composer's content once.
    LaunchedEffect(draftRecoveryRequest?.id) {
        // The effect is keyed on the request id, so each new recovery runs once and ordinary
        // recompositions do not repeat it. A null request does nothing.
        val recovery = draftRecoveryRequest ?: return@LaunchedEffect
        draft.text.value = recovery.text
        draft.attachments.value = recovery.attachments
        // The model picker opens through openMenu, so it also raises the interaction shield and
        // refreshes settings. It is skipped when the settings controls are hidden.
        if (recovery.openModelPicker && showSettings) {
            openMenu(onMenuInteractionShieldChange, onCloseSettings, onRefreshSettings, recentPopupDismissal, activeMenu, ComposerActionMenu.MODEL)
        }
        // Reported only after the text, the attachments and any menu have been applied.
        onDraftRecoveryHandled(recovery.id)
    }

    // Every close from inside a popup goes through dismissPopupMenu, which arms the reopen guard.
    val dismiss = { menu: ComposerActionMenu ->
        dismissPopupMenu(onCloseSettings, scope, activeMenu, recentPopupDismissal, onMenuInteractionShieldChange, menu)
    }
    // Finds the selected provider, then the selected model inside it. The result is null when
    // either id has no match, and then the reasoning button is hidden.
    val selectedModel = settings.providers.firstOrNull { it.id == settings.selectedProviderId }
        ?.models?.firstOrNull { it.id == settings.selectedModelId }

    Column(modifier.fillMaxWidth()) {
        // Reserves the given height above the composer; with null no space is added.
        activityStripInset?.let { Spacer(Modifier.height(it)) }
        if (editingQueuedSend) {
            Row(Modifier.fillMaxWidth().padding(horizontal = DimTheme.spacing.lg), horizontalArrangement = Arrangement.SpaceBetween) {
                DimText("正在编辑排队消息", DimTheme.type.caption, DimTheme.colors.mutedForeground)
                DimText("取消", DimTheme.type.caption, DimTheme.colors.link, Modifier.clickableText(onCancelQueuedEdit))
            }
        }
        com.zallaro.remote.ui.components.chat.InputBar(
            value = draft.text.value,
            onValueChange = { draft.text.value = it },
            onSend = {
                if (onSend(draft.text.value, draft.attachments.value)) draft.clearAfterCreation()
            },
            enabled = enabled,
            isRunning = showStop,
            sendWillQueue = sendWillQueue,
            onStop = onStop,
            placeholder = placeholder,
            hasAttachments = draft.attachments.value.isNotEmpty(),
            preservesChatComposerLayout = true,
            attachments = draft.attachments.value.takeIf { it.isNotEmpty() }?.let { attached ->
                {
                    Row(Modifier.padding(DimTheme.spacing.sm), horizontalArrangement = Arrangement.spacedBy(DimTheme.spacing.xs)) {
                        attached.forEach { attachment ->
                            DimText(
                                "${attachment.name} ✕",
                                DimTheme.type.caption,
                                DimTheme.colors.mutedForeground,
                                Modifier.clickableText { draft.attachments.value = draft.attachments.value - attachment },
                            )
                        }
                    }
                }
            },
            controls = {
                Row(
                    Modifier.onGloballyPositioned { anchorBounds.value = it.boundsInWindow().let { b -> IntRect(b.left.toInt(), b.top.toInt(), b.right.toInt(), b.bottom.toInt()) } },
                    horizontalArrangement = Arrangement.spacedBy(DimTheme.spacing.xs),
                ) {
                    if (supportsAttachments) {
                        DimIconButton(DimIcons.paperclip, contentDescription = "添加附件", onClick = {
                            openMenu(onMenuInteractionShieldChange, onCloseSettings, {}, recentPopupDismissal, activeMenu, ComposerActionMenu.ATTACHMENT)
                        })
                    }
                    if (showSettings) {
                        DimIconButton(DimIcons.target, contentDescription = "模式", onClick = OpenModeMenu(onMenuInteractionShieldChange, onCloseSettings, onRefreshSettings, recentPopupDismissal, activeMenu))
                        DimIconButton(DimIcons.orbit, contentDescription = "模型", onClick = OpenModelMenu(onMenuInteractionShieldChange, onCloseSettings, onRefreshSettings, recentPopupDismissal, activeMenu))
                        // The reasoning button appears only when the selected model offers at
                        // least one reasoning option.
                        if (remoteReasoningOptions(selectedModel?.reasoning).isNotEmpty()) {
                            DimIconButton(DimIcons.slidersHorizontal, contentDescription = "推理强度", onClick = OpenReasoningMenu(onMenuInteractionShieldChange, onCloseSettings, onRefreshSettings, recentPopupDismissal, activeMenu))
                        }
                        DimIconButton(DimIcons.shield, contentDescription = "权限", onClick = {
                            openMenu(onMenuInteractionShieldChange, onCloseSettings, onRefreshSettings, recentPopupDismissal, activeMenu, ComposerActionMenu.PERMISSION)
                        })
                    }
                }
            },
        )
    }

    // With no menu open, the function ends here. The full-access dialog is composed only on this
    // branch, so it never shows together with a popup.
    val menu = activeMenu.value ?: run {
        if (confirmFullAccess.value) {
            FullAccessPermissionDialog(
                onConfirm = { confirmFullAccess.value = false; onToolPermissionChange("auto") },
                onDismiss = { confirmFullAccess.value = false },
            )
        }
        return
    }
    // A tap outside the popup or a back press also ends in dismiss, which arms the reopen guard.
    ComposerMenuPopup(anchorBounds.value, onDismiss = { dismiss(menu) }) {
        when (menu) {
            ComposerActionMenu.ATTACHMENT -> {
                // Each entry closes the menu first and then starts the picker, so the popup is not
                // left open behind the system UI.
                MenuRow("图片") { dismiss(menu); ImagePickerAction(imagePicker).invoke() }
                MenuRow("文件") { dismiss(menu); FilePickerAction(filePicker).invoke() }
                MenuRow(mobileString("composer.takePhoto")) {
                    dismiss(menu)
                    // Runs the permission step first; the camera is launched from that
                    // permission's result.
                    CameraPermissionAction(context, cameraPermissionLauncher, photoCaptureFailedMessage, cameraLauncher, cameraUnavailableMessage, pendingCameraPath, toast).invoke()
                }
            }
            // A row is highlighted when its option id equals the session's current mode id.
            ComposerActionMenu.MODE -> chatModeOptions().forEach { option ->
                MenuRow(option.label, option.subtitle, settings.currentModeId == option.id, ModeOptionAction({ dismiss(menu) }, onModeChange, option))
            }
            ComposerActionMenu.PERMISSION -> toolPermissionOptions().forEach { option ->
                MenuRow(option.label, option.subtitle, settings.toolApprovalMode == option.id, PermissionOptionAction({ dismiss(menu) }, option, onToolPermissionChange, confirmFullAccess))
            }
            ComposerActionMenu.MODEL -> {
                // One selection action is shared by every model row in every provider group.
                val select = ModelSelectAction({ dismiss(menu) }, onModelChange)
                // Each provider's label is followed by its models. A row is highlighted only when
                // both the provider and the model match, so the same model id under another
                // provider stays plain.
                remoteModelGroups(settings.providers).forEach { group ->
                    DimText(group.provider.displayLabel(), DimTheme.type.caption, DimTheme.colors.mutedForeground, Modifier.padding(DimTheme.spacing.sm))
                    group.models.forEach { model ->
                        MenuRow(
                            model.displayLabel(),
                            selected = group.provider.id == settings.selectedProviderId && model.id == settings.selectedModelId,
                        ) { select(group.provider.id, model.id) }
                    }
                }
            }
            ComposerActionMenu.REASONING -> {
                val modelId = settings.selectedModelId
                // The shown selection is worked out from the model's reasoning data and the stored
                // effort, so a stored value the model does not offer may resolve to another one.
                val selection = remoteResolvedReasoningSelection(selectedModel?.reasoning, settings.reasoningEffort)
                // Without a selected model id the menu has no rows.
                if (modelId != null) remoteReasoningOptions(selectedModel?.reasoning).forEach { effort ->
                    val choose = ReasoningEffectAction(onReasoningChange, modelId, effort)
                    // The raw effort string is used as the subtitle and is compared with the
                    // resolved selection to highlight the row.
                    MenuRow(reasoningEffortLabel(effort), effort, selection == effort) { dismiss(menu); choose() }
                }
            }
        }
    }
}

@Composable
private fun ComposerMenuPopup(anchorBounds: IntRect, onDismiss: () -> Unit, content: @Composable () -> Unit) {
    val density = LocalDensity.current
    // The position provider is rebuilt only when the anchor bounds or the density change. The 8dp
    // gap and 16dp margin are converted to pixels here.
    val provider = remember(anchorBounds, density) {
        ComposerBubblePopupPositionProvider(anchorBounds, with(density) { 8.dp.roundToPx() }, with(density) { 16.dp.roundToPx() })
    }
    // A focusable popup takes the back press and outside taps, and reports both through
    // onDismissRequest.
    Popup(popupPositionProvider = provider, onDismissRequest = onDismiss, properties = PopupProperties(focusable = true)) {
        // Width is capped at 320dp; longer lists scroll inside the popup.
        Column(
            Modifier
                .widthIn(max = 320.dp)
                .clip(DimTheme.shapes.lg)
                .background(DimTheme.colors.surface)
                .padding(DimTheme.spacing.xs)
                .verticalScroll(rememberScrollState()),
        ) { content() }
    }
}

@Composable
private fun MenuRow(title: String, subtitle: String? = null, selected: Boolean = false, onClick: () -> Unit) {
    // A selected row uses the primary colour; null leaves DimListItem's own title colour.
    DimListItem(
        title = title,
        subtitle = subtitle,
        titleColor = if (selected) DimTheme.colors.primary else null,
        onClick = onClick,
    )
}

/**
 * The 2dp padding sits inside the clickable area and widens the touch target.
 */
private fun Modifier.clickableText(onClick: () -> Unit): Modifier = padding(horizontal = 2.dp).clickable(onClick = onClick)

/** Opens a composer menu, unless the same tap just closed it. Settings menus refresh the settings. */
internal fun openMenu(
    onMenuInteractionShieldChange: (Boolean) -> Unit,
    onCloseSettings: () -> Unit,
    onOpenSettings: () -> Unit,
    recentPopupDismissal: MutableState<Pair<ComposerActionMenu, Long>?>,
    activeMenu: MutableState<ComposerActionMenu?>,
    menu: ComposerActionMenu,
) {
    // Ignores a tap on the same menu within the guard window after a popup dismissal. For example,
    // a popup closed at 1000 ms by a tap on its own button, then a click landing at 1120 ms, gives
    // 120 < 300, so the menu stays closed instead of reopening.
    val recent = recentPopupDismissal.value
    if (recent != null && recent.first == menu && SystemClock.uptimeMillis() - recent.second < POPUP_REOPEN_GUARD_MS) return
    // A tap on the button of the open menu closes it, so each button toggles its menu.
    if (activeMenu.value == menu) {
        dismissMenu(onMenuInteractionShieldChange, onCloseSettings, activeMenu, menu)
        return
    }
    // Switching straight to another menu only replaces the value. The shield stays raised and
    // onCloseSettings is not called for the menu being left.
    activeMenu.value = menu
    onMenuInteractionShieldChange(true)
    // The attachment menu never triggers the settings refresh; dismissMenu mirrors this on close.
    if (menu != ComposerActionMenu.ATTACHMENT) onOpenSettings()
}

/** Closes the menu if it is the open one. */
internal fun dismissMenu(
    onMenuInteractionShieldChange: (Boolean) -> Unit,
    onCloseSettings: () -> Unit,
    activeMenu: MutableState<ComposerActionMenu?>,
    menu: ComposerActionMenu,
) {
    // Does nothing when another menu is open, so a late dismissal of an old menu cannot close the
    // new one.
    if (activeMenu.value != menu) return
    activeMenu.value = null
    onMenuInteractionShieldChange(false)
    if (menu != ComposerActionMenu.ATTACHMENT) onCloseSettings()
}

/** Closes a menu from its popup and remembers the moment, so the button tap that caused it does not reopen it. */
internal fun dismissPopupMenu(
    onCloseSettings: () -> Unit,
    scope: CoroutineScope,
    activeMenu: MutableState<ComposerActionMenu?>,
    recentPopupDismissal: MutableState<Pair<ComposerActionMenu, Long>?>,
    onMenuInteractionShieldChange: (Boolean) -> Unit,
    menu: ComposerActionMenu,
) {
    // Recorded before closing, so a click handled right after this already sees the guard.
    val dismissal = menu to SystemClock.uptimeMillis()
    recentPopupDismissal.value = dismissal
    dismissMenu(onMenuInteractionShieldChange, onCloseSettings, activeMenu, menu)
    // After the guard window the record is cleared, but only if it is still this exact pair. A
    // newer dismissal stored meanwhile keeps its own full window.
    scope.launch {
        delay(POPUP_REOPEN_GUARD_MS)
        if (recentPopupDismissal.value == dismissal) recentPopupDismissal.value = null
    }
}

/** Left edge of a bubble centred over the anchor, kept inside the window margins. */
internal fun composerBubbleLeftPx(anchorCenterXPx: Int, windowWidthPx: Int, bubbleWidthPx: Int, horizontalMarginPx: Int): Int =
    (anchorCenterXPx - bubbleWidthPx / 2).coerceIn(
        horizontalMarginPx,
        (windowWidthPx - horizontalMarginPx - bubbleWidthPx).coerceAtLeast(horizontalMarginPx),
    )

/** Takes a photo into the cache (a FileProvider path); the shot is attached when the camera returns. */
internal fun launchCamera(
    context: Context,
    photoCaptureFailedMessage: String,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    cameraUnavailableMessage: String,
    pendingCameraPath: MutableState<String?>,
    toast: DimToastState,
) {
    // Each shot gets a fresh random file name under the cache's camera directory. If building the
    // file throws, a toast is shown and the camera is not launched.
    val file = runCatching {
        File(context.cacheDir, "camera").apply { mkdirs() }.let { File(it, "photo-${UUID.randomUUID()}.jpg") }
    }.getOrElse {
        toast.show(photoCaptureFailedMessage, DimSnackbarVariant.Destructive)
        return
    }
    runCatching {
        // getUriForFile needs a provider with this authority whose configured paths cover the
        // cache camera directory; otherwise it throws and the failure branch runs.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        // Stored before launch so the result callback can find the file. The failure branch clears
        // it again, so no stale path remains.
        pendingCameraPath.value = file.absolutePath
        cameraLauncher.launch(uri)
    }.onFailure {
        pendingCameraPath.value = null
        toast.show(cameraUnavailableMessage, DimSnackbarVariant.Destructive)
    }
}

/** Reads a picked document or photo into an attachment with its display name and type. */
internal suspend fun readComposerAttachment(context: Context, uri: Uri): OutgoingAttachment = withContext(Dispatchers.IO) {
    val resolver = context.contentResolver
    // File URIs, such as camera shots, take their name from the last path segment. Other URIs
    // query DISPLAY_NAME, and a null cursor, an empty cursor or a null value all fall back to
    // "attachment".
    val name = if (uri.scheme == "file") {
        uri.lastPathSegment
    } else {
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    } ?: "attachment"
    // When the resolver reports no type, a ".jpg" name gives image/jpeg and anything else gives
    // application/octet-stream. For example, "photo-….jpg" becomes image/jpeg and "attachment"
    // becomes octet-stream.
    val mediaType = resolver.getType(uri)
        ?: if (name.endsWith(".jpg", ignoreCase = true)) "image/jpeg" else "application/octet-stream"
    // The whole content is read into memory. A null stream throws IllegalStateException with this
    // message, which addAttachments shows as a toast.
    val data = checkNotNull(resolver.openInputStream(uri)) { "无法读取附件" }.use { it.readBytes() }
    // Each read gets a new random id, even when the same document is picked twice.
    OutgoingAttachment(UUID.randomUUID().toString(), name, mediaType, data)
}
