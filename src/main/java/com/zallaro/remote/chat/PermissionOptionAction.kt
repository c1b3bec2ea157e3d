package com.zallaro.remote.chat

import androidx.compose.runtime.MutableState

internal class PermissionOptionAction(
    private val onDismiss: () -> Unit,
    private val option: ChatSettingOption,
    private val onPermission: (String) -> Unit,
    private val confirmFullAccess: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Dismiss runs for every option, including "auto"; this class only ever sets the
        // confirmation flag true.
        onDismiss()
        // "auto" is not applied directly; it opens the full-access confirmation first
        if (option.id == "auto") confirmFullAccess.value = true
        else onPermission(option.id)
    }
}
