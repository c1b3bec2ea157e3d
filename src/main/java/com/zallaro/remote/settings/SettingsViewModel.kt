package com.zallaro.remote.settings

import android.content.Context
import android.content.Intent
import com.zallaro.remote.data.ConnectionState
import com.zallaro.remote.data.remote.RemoteAuthSession
import com.zallaro.remote.data.remote.subjectDisplayLabel

internal fun remoteServiceLabel(remoteManagerUrl: String?): String = when {
    remoteManagerUrl.isNullOrBlank() -> "未配置"
    else -> "已配置"
}

internal fun remoteConnectionLabel(state: ConnectionState): String = when (state) {
    is ConnectionState.Connected -> "已连接"
    is ConnectionState.Connecting -> "连接中"
    is ConnectionState.Reconnecting -> "重连中"
    is ConnectionState.NeedsRescan -> "未连接"
    is ConnectionState.Offline -> "未连接"
}

internal fun RemoteAuthSession.toSettingsAccountDisplay(): SettingsAccountDisplay {
    // Without user details, the title and uid come from the subject only. A blank subject leaves
    // uid null.
    val u = user ?: return SettingsAccountDisplay(
        title = subjectDisplayLabel(subject),
        subtitle = null,
        uid = subject.trim().takeIf { it.isNotEmpty() },
    )
    val title = firstNonBlank(u.name, u.preferredUsername, u.email) ?: subjectDisplayLabel(subject)
    val email = u.email?.trim()?.takeIf { it.isNotEmpty() }
    // The email is dropped as subtitle when it equals the title, ignoring case, so it isn't shown
    // twice.
    val subtitle = email?.takeIf { !it.equals(title, ignoreCase = true) }
    val uid = u.uid?.trim()?.takeIf { it.isNotEmpty() }
        ?: subject.trim().takeIf { it.isNotEmpty() }
    return SettingsAccountDisplay(title = title, subtitle = subtitle, uid = uid)
}

/**
 * Blank or whitespace-only values are skipped before trimming, so the result is never blank.
 */
private fun firstNonBlank(vararg values: String?): String? =
    values.firstOrNull { !it.isNullOrBlank() }?.trim()

private fun Context.startActivityIfResolvable(intent: Intent): Boolean {
    val resolved = intent.resolveActivity(packageManager) ?: return false
    // A match in the "android" package is the system's own activity, not a real handler. It is
    // treated as unresolvable, so nothing starts.
    if (resolved.packageName == "android") return false
    startActivity(intent)
    return true
}
