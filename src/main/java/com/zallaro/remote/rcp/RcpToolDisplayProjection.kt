/*
 * Carries serializable display data for a tool: a required label plus optional category, detail
 * sections and renderer hints.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding omit every field except label; omitted fields are left null.
 */
@Serializable
data class RcpToolDisplayProjection(
    val label: String,
    val category: String? = null,
    val primary: String? = null,
    val detailSections: List<RcpToolDetailSection>? = null,
    val hasDetails: Boolean? = null,
    val rendererId: String? = null,
    val rendererKind: String? = null
)
