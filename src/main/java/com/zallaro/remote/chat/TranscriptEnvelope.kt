/*
 * Carries only a nullable visibility string and is visible inside this module only.
 */
package com.zallaro.remote.chat

internal data class TranscriptEnvelope(
  val visibility: String?,
)
