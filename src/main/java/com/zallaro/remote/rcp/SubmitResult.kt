/*
 * Kotlinx-serializable result that holds one run identifier string, with no other fields.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class SubmitResult(val runId: String)
