/*
 * Serializable choice with a required label; a missing description decodes as null.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class AskOption(val label: String, val description: String? = null)
