/*
 * Shows the account entry in settings, using the current account display state and the
 * open-account callback.
 */
package com.zallaro.remote.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
fun AccountEntryContent(
    accountDisplay: State<SettingsAccountDisplay>,
    onOpenAccount: () -> Unit,
) {
    SettingsAccountEntry(accountDisplay.value, onOpenAccount)
}
