package com.zallaro.remote.settings

/**
 * UI-only 登录态展示（不含 accessToken / refreshToken）。
 */
data class SettingsAccountDisplay(
    val title: String,
    val subtitle: String?,
    val uid: String? = null,
)
