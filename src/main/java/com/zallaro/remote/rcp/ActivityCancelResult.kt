/*
 * Serializable single-Boolean result, encoded by kotlinx under the property name ok.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class ActivityCancelResult(val ok: Boolean)
