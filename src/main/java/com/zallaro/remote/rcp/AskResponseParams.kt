/*
 * Serializable reply naming a session and an ask, with lists of strings keyed by answer.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class AskResponseParams(
    val sessionId: String,
    val askId: String,
    val answers: Map<String, List<String>>,
)
