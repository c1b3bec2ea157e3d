/*
 * Serializable result of a permission response, carrying only an ok flag.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class PermissionResponseResult(
    val ok: Boolean
)
