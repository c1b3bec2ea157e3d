package com.zallaro.remote.ui.components

/** Visual variant of a button. */
enum class DimButtonVariant {
    Primary,

    Secondary,

    Ghost,

    Destructive,

    DestructiveGhost,
}
