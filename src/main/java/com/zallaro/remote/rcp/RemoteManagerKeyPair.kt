/*
 * Plain holder for public and private key strings; RemoteManagerConnection requires both to be
 * non-blank.
 */
package com.zallaro.remote.rcp

data class RemoteManagerKeyPair(
    val publicKeyB64: String,
    val privateKeyB64: String,
)
