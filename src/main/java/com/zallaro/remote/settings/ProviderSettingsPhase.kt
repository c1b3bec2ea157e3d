/*
 * Enum of seven constants, declared from SelectComputer through Error.
 */
package com.zallaro.remote.settings

enum class ProviderSettingsPhase {
    SelectComputer,
    Loading,
    Ready,
    Disconnected,
    Unsupported,
    HostDisabled,
    Error
}
