package com.zallaro.remote.data.pairing

/**
 * Relay endpoint, channel and key material of a pairing with an agent.
 */
data class Pairing(
    val relayUrl: String,
    val channelId: String,
    val agentPubKeyB64: String,       // public key of the paired agent
    val ourPrivateKeyB64: String,     // this device's private key
)
