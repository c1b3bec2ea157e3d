/*
 * Renders the account screen from two view-model streams: the account display from the settings
 * view model decides whether the user counts as signed in, and the account data state supplies
 * usage, resets, referral, batches and notices. Whenever a non-null display arrives, loading
 * starts, and every group after the sign-in group is drawn only while signed in. Reset rows only
 * pick a type and open a confirmation dialog, which loads, retries or applies batches for that
 * type through the view model. Local remembered flags hold which dialog is open and which reset
 * type is selected. A notice is shown as a snackbar and consumed after a delay.
 */
package com.zallaro.remote.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zallaro.remote.data.account.AccountCredits
import com.zallaro.remote.data.account.AccountPlan
import com.zallaro.remote.data.account.AccountReferral
import com.zallaro.remote.data.account.AccountResetKind
import com.zallaro.remote.data.account.UsageResetType
import com.zallaro.remote.ui.components.DimButton
import com.zallaro.remote.ui.components.DimButtonVariant
import com.zallaro.remote.ui.components.DimDialog
import com.zallaro.remote.ui.components.DimListItem
import com.zallaro.remote.ui.components.DimScaffold
import com.zallaro.remote.ui.components.DimSnackbar
import com.zallaro.remote.ui.components.DimSnackbarVariant
import com.zallaro.remote.ui.components.DimText
import com.zallaro.remote.ui.components.DimTopBar
import com.zallaro.remote.ui.i18n.mobileString
import com.zallaro.remote.ui.theme.DimTheme
import kotlinx.coroutines.delay

/**
 * Account destination: sign-in status, plan and credit usage, usage resets, the invite programme
 * and sign-out. onOpenRemote leads back to the home screen once the user has signed out.
 */
@Composable
fun AccountScreen(
    onBack: () -> Unit,
    onOpenRemote: () -> Unit,
    modifier: Modifier = Modifier,
    accountViewModel: AccountViewModel = viewModel(),
    settingsViewModel: SettingsViewModel = viewModel(),
) {
    // The State object itself is kept, not unwrapped, because the refresh button in the top bar
    // takes it as well as the view model.
    val data = accountViewModel.state.collectAsStateWithLifecycle()
    // A null display is the signed-out case throughout the screen.
    val display by settingsViewModel.accountDisplay.collectAsStateWithLifecycle()
    val uriHandler = LocalUriHandler.current
    val clipboard = LocalClipboardManager.current
    val copy: (String) -> Unit = { clipboard.setText(AnnotatedString(it)) }
    // These holders use remember, not rememberSaveable, so an open dialog and the chosen reset
    // type survive recomposition but not a configuration change.
    val showSignOutDialog = remember { mutableStateOf(false) }
    val resetType = remember { mutableStateOf(UsageResetType.WINDOW) }
    val showResetDialog = remember { mutableStateOf(false) }
    val state = data.value

    // Keyed on display, so loading runs again each time the display changes to another non-null
    // value; signing out, which makes it null, triggers nothing.
    LaunchedEffect(display) { if (display != null) accountViewModel.load() }
    // Keyed on the notice, so a new notice cancels the running delay and restarts the 2500 ms
    // timer; a notice that stays the same is consumed only once.
    LaunchedEffect(state.notice) {
        if (state.notice != null) {
            delay(2500)
            accountViewModel.consumeNotice()
        }
    }

    DimScaffold(
        modifier = modifier,
        topBar = {
            DimTopBar(
                title = mobileString("account.title"),
                navigationIcon = { SettingsBackButton(onBack) },
                actions = { if (display != null) AccountRefreshButton(data, accountViewModel)() },
            )
        },
    ) {
        // The Box lets the snackbar, drawn after the Column, overlay the bottom of the scrolling
        // content.
        Box(Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .navigationBarsPadding()
                    .padding(horizontal = DimTheme.spacing.lg, vertical = DimTheme.spacing.md),
                verticalArrangement = Arrangement.spacedBy(DimTheme.spacing.lg),
            ) {
                // A local copy is needed because the delegated display property cannot be
                // smart-cast after the null checks below.
                val account = display
                SettingsGroup(mobileString("account.signInStatus")) {
                    DimListItem(
                        title = account?.title ?: mobileString("account.signedOut"),
                        subtitle = account?.subtitle,
                        onClick = if (account == null) onOpenRemote else null,
                        trailing = { LoginStatusTrailing(account != null) },
                    )
                    account?.uid?.let { uid ->
                        SettingsDivider()
                        DimListItem(
                            title = mobileString("account.uid", uid),
                            trailing = { CopyButton(mobileString("account.copy")) { copy(uid) } },
                        )
                    }
                }
                // Ends the Column content early for a signed-out user, so plan, resets, referral,
                // the sign-out button and the bottom spacer are all skipped.
                if (account == null) return@Column

                SettingsGroup(mobileString("account.planUsage")) {
                    val usage = state.usage
                    // Branch order matters: an error wins over loading, so a failed load with
                    // loading still true shows the retry row; once usage exists, later errors or
                    // reloads leave the old usage on screen.
                    when {
                        usage == null && state.usageError != null -> FailedRow(RetryRefresh(accountViewModel))
                        usage == null && state.loading -> DimListItem(mobileString("account.loading"))
                        usage == null -> DimListItem(mobileString("account.noUsage"))
                        else -> {
                            PlanRows(usage.plan, OpenPlan(accountViewModel, uriHandler))
                            SettingsDivider()
                            CreditRows(usage.credits)
                        }
                    }
                }

                // Resets depend on loaded usage, so this whole group is absent while usage is
                // null.
                state.usage?.let { usage ->
                    SettingsGroup(mobileString("account.resetTitle")) {
                        // SelectResetType gets the view model and the resetType holder and is
                        // called with the row's type before the dialog is opened; the dialog
                        // callbacks read resetType.value when they run.
                        ResetRow(UsageResetType.WINDOW, usage.resets.window, state.applying) {
                            SelectResetType(accountViewModel, resetType)(it)
                            showResetDialog.value = true
                        }
                        SettingsDivider()
                        ResetRow(UsageResetType.MONTHLY_FULL, usage.resets.monthlyFull, state.applying) {
                            SelectResetType(accountViewModel, resetType)(it)
                            showResetDialog.value = true
                        }
                    }
                }

                SettingsGroup(mobileString("account.referralTitle")) {
                    val referral = state.referral
                    when {
                        // There is no loading check here, so a null referral without an error
                        // always shows the loading row.
                        referral == null && state.referralError != null -> FailedRow(RetryRefresh(accountViewModel))
                        referral == null -> DimListItem(mobileString("account.loading"))
                        else -> ReferralRows(referral, copy)
                    }
                }

                DimButton(
                    text = mobileString("account.signOut"),
                    variant = DimButtonVariant.Destructive,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = ShowSignOutDialog(showSignOutDialog),
                )
                Spacer(Modifier.height(DimTheme.spacing.xl3))
            }

            state.notice?.let { notice ->
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(DimTheme.spacing.md),
                ) {
                    // The view model reports a successful reset by its code; the text comes from
                    // the strings.
                    DimSnackbar(
                        message = if (notice.message == "reset_applied") mobileString("account.resetApplied") else notice.message,
                        variant = if (notice.success) DimSnackbarVariant.Default else DimSnackbarVariant.Destructive,
                    )
                }
            }
        }
    }

    // The dialogs sit outside the scaffold and draw on top of it. onApply closes the dialog right
    // after asking for the reset, and any outcome later arrives as a notice.
    if (showResetDialog.value) {
        ResetDialog(
            type = resetType.value,
            state = state,
            onRetry = { accountViewModel.loadBatches(resetType.value) },
            onApply = {
                accountViewModel.applyReset(resetType.value)
                showResetDialog.value = false
            },
            onDismiss = { showResetDialog.value = false },
        )
    }

    // On confirm the dialog flag is cleared first, then sign-out is requested, then navigation
    // runs.
    if (showSignOutDialog.value) {
        SignOutDialog(
            onConfirm = {
                showSignOutDialog.value = false
                settingsViewModel.signOut()
                onOpenRemote()
            },
            onDismiss = { showSignOutDialog.value = false },
        )
    }
}

@Composable
private fun CopyButton(text: String, onClick: () -> Unit) {
    DimButton(text = text, variant = DimButtonVariant.Ghost, onClick = onClick)
}

/**
 * Row shown when a section failed to load, with a destructive title and a ghost retry button.
 */
@Composable
private fun FailedRow(onRetry: () -> Unit) {
    DimListItem(
        title = mobileString("account.loadFailed"),
        titleColor = DimTheme.colors.destructive,
        trailing = { DimButton(text = mobileString("account.retry"), variant = DimButtonVariant.Ghost, onClick = onRetry) },
    )
}

@Composable
private fun PlanRows(plan: AccountPlan?, onViewPlan: () -> Unit) {
    // Builds up to two subtitle lines. For example, currency USD, amount 9.0 and a known interval
    // give "USD 9" plus the interval text; with no currency, trim leaves just "9". Term dates keep
    // their first ten characters, which is the date part of an ISO-8601 timestamp. With neither
    // price nor both term ends, the subtitle is null.
    val subtitle = plan?.let {
        listOfNotNull(
            plan.priceAmount?.let { amount ->
                mobileString(
                    "account.planPrice",
                    "${plan.priceCurrency.orEmpty()} ${amount.plain()}".trim(),
                    plan.priceInterval?.let { mobileString("account.interval.$it") }.orEmpty(),
                )
            },
            if (plan.currentTermStart != null && plan.currentTermEnd != null) {
                mobileString("account.planCycle", plan.currentTermStart.take(10), plan.currentTermEnd.take(10))
            } else null,
        ).joinToString("\n").ifEmpty { null }
    }
    // With no plan, the title is the no-plan string and the trailing label is the generic plan
    // string instead of a status.
    DimListItem(
        title = plan?.name ?: mobileString("account.noPlan"),
        subtitle = subtitle,
        trailing = {
            DimText(
                text = plan?.let { planStatusLabel(it) } ?: mobileString("account.plan"),
                style = DimTheme.type.label,
                color = DimTheme.colors.mutedForeground,
            )
        },
    )
    SettingsDivider()
    // The view-plan row is shown even when plan is null.
    DimListItem(title = mobileString("account.viewPlan"), onClick = onViewPlan)
}

/**
 * Two spellings are accepted for trial and for canceled. Any other non-null status counts as
 * active unless cancelAtPeriodEnd is exactly true; a null cancelAtPeriodEnd counts as not
 * expiring.
 */
@Composable
private fun planStatusLabel(plan: AccountPlan): String = when (plan.status) {
    "trialing", "trial" -> mobileString("account.statusTrial")
    "past_due" -> mobileString("account.statusPastDue")
    "canceled", "cancelled" -> mobileString("account.statusCanceled")
    "expired" -> mobileString("account.statusExpired")
    // An unknown status shows a label, but a null status shows nothing.
    null -> ""
    else -> mobileString(if (plan.cancelAtPeriodEnd == true) "account.statusExpiring" else "account.statusActive")
}

@Composable
private fun CreditRows(credits: AccountCredits?) {
    if (credits == null) {
        DimListItem(mobileString("account.noCredits"))
        return
    }
    val total = credits.totalUnits
    val used = credits.usedUnits
    val remaining = credits.remainingUnits
    DimListItem(
        title = mobileString("account.creditUsage"),
        subtitle = if (total != null && used != null && total > 0) {
            // For example, used 30 of total 120 gives 25.0, shown as "25"; used 150 of 100 is
            // clamped to "100". The total > 0 check avoids dividing by zero.
            mobileString("account.usedPercent", (used / total * 100).coerceIn(0.0, 100.0).plain())
        } else null,
        trailing = {
            DimText(
                text = when {
                    // A remaining value of zero or less shows the depleted text in the destructive
                    // colour, ahead of the numeric case.
                    remaining != null && remaining <= 0 -> mobileString("account.depleted")
                    remaining != null -> mobileString("account.remaining", remaining.plain())
                    else -> ""
                },
                style = DimTheme.type.label,
                color = if (remaining != null && remaining <= 0) DimTheme.colors.destructive else DimTheme.colors.mutedForeground,
            )
        },
    )
    // Each window state adds its own row, preceded by a divider, showing tokens used against the
    // cap.
    credits.windowStates.forEach { window ->
        SettingsDivider()
        DimListItem(
            title = mobileString("account.windowUsage"),
            subtitle = mobileString("account.usedOf", window.tokenUsed.plain(), window.tokenCap.plain()),
        )
    }
}

@Composable
private fun ResetRow(
    type: UsageResetType,
    kind: AccountResetKind,
    applying: UsageResetType?,
    onUse: (UsageResetType) -> Unit,
) {
    // The subtitle joins the available count and, if present, the nearest expiry date with " · ".
    // The button is disabled when none are available or while any reset is applying, and only the
    // row whose type is applying says so.
    DimListItem(
        title = mobileString(if (type == UsageResetType.WINDOW) "account.resetWindow" else "account.resetMonth"),
        subtitle = listOfNotNull(
            mobileString("account.resetAvailable", kind.availableCount),
            kind.nearestExpiresAt?.let { mobileString("account.resetExpires", it.take(10)) },
        ).joinToString(" · "),
        trailing = {
            DimButton(
                text = mobileString(if (applying == type) "account.applying" else "account.use"),
                variant = DimButtonVariant.Secondary,
                enabled = kind.availableCount > 0 && applying == null,
                onClick = { onUse(type) },
            )
        },
    )
}

@Composable
private fun ResetDialog(
    type: UsageResetType,
    state: AccountDataState,
    onRetry: () -> Unit,
    onApply: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = DimTheme.colors
    // Batches, their loading type and their errors are all kept per reset type, so the dialog
    // shows only the selected type's data.
    val batches = state.batches[type]
    DimDialog(onDismiss = onDismiss) {
        DimText(
            text = mobileString(if (type == UsageResetType.WINDOW) "account.resetWindow" else "account.resetMonth"),
            style = DimTheme.type.title,
            color = colors.foreground,
        )
        Spacer(Modifier.height(DimTheme.spacing.sm))
        DimText(
            text = when {
                // Precedence is loading, then the raw error text from state, then an empty or
                // missing batch list, then the confirmation text.
                state.batchesLoading == type -> mobileString("account.loadingBatches")
                state.batchesError[type] != null -> state.batchesError.getValue(type)
                batches.isNullOrEmpty() -> mobileString("account.noApplicableBatch")
                else -> mobileString("account.resetConfirmDescription")
            },
            style = DimTheme.type.body,
            color = colors.mutedForeground,
        )
        Spacer(Modifier.height(DimTheme.spacing.xl))
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(DimTheme.spacing.sm)) {
            // The action button ignores batchesLoading, so an existing error keeps the retry
            // button during a reload. Apply needs a non-empty list and no reset in progress.
            // Cancel is always present.
            if (state.batchesError[type] != null) {
                DimButton(text = mobileString("account.retry"), modifier = Modifier.fillMaxWidth(), onClick = onRetry)
            } else if (!batches.isNullOrEmpty()) {
                DimButton(
                    text = mobileString("account.applyReset"),
                    modifier = Modifier.fillMaxWidth(),
                    enabled = state.applying == null,
                    onClick = onApply,
                )
            }
            DimButton(
                text = mobileString("common.cancel"),
                variant = DimButtonVariant.Ghost,
                modifier = Modifier.fillMaxWidth(),
                onClick = onDismiss,
            )
        }
    }
}

@Composable
private fun ReferralRows(referral: AccountReferral, copy: (String) -> Unit) {
    // A disabled campaign shows this single row and no links, codes or counts.
    if (!referral.enabled) {
        DimListItem(mobileString("account.referralCampaignOff"))
        return
    }
    // Rebates are in basis points; dividing by 100 gives percent, so 1500 shows "15" and 1250
    // shows "12.50".
    DimListItem(
        title = mobileString(
            "account.referralRule",
            (referral.inviterRebateBp / 100.0).plain(),
            (referral.inviteeRebateBp / 100.0).plain(),
        ),
    )
    // The link and code rows appear only when present, and each one copies its own value.
    referral.inviteUrl?.let { url ->
        SettingsDivider()
        DimListItem(
            title = mobileString("account.inviteLink"),
            subtitle = url,
            trailing = { CopyButton(mobileString("account.copyLink")) { copy(url) } },
        )
    }
    referral.affCode?.let { code ->
        SettingsDivider()
        DimListItem(
            title = mobileString("account.inviteCode"),
            subtitle = code,
            trailing = { CopyButton(mobileString("account.copyCode")) { copy(code) } },
        )
    }
    // The invited and paid counts are always shown while the campaign is enabled.
    SettingsDivider()
    DimListItem(
        title = mobileString("account.invitedCount", referral.invitedCount),
        subtitle = mobileString("account.paidCount", referral.paidCount),
    )
}

/** 12.0 reads "12", 12.345 reads "12.35". */
private fun Double.plain(): String =
    if (this % 1.0 == 0.0) toLong().toString() else String.format(java.util.Locale.ROOT, "%.2f", this)
