/*
 * Immutable record of one toast: its id, message text and variant.
 */
package com.zallaro.remote.ui.components

data class DimToastItem(
    val id: Long,
    val message: String,
    val variant: DimSnackbarVariant,
)
