/*
 * Pairs a choice kind and label with its button style.
 */
package com.zallaro.remote.ui.components.chat

import com.zallaro.remote.ui.components.DimButtonVariant

internal data class PermissionChoice(
    val kind: String,
    val label: String,
    val variant: DimButtonVariant,
)
