/*
 * Holds the relay, channel and agent public key read from a pairing QR string.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class QrContent(
    val relay: String,
    val channel: String,
    val pubkey: String,
)
