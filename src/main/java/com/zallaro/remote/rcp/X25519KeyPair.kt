/*
 * Holds public and private key bytes; as a plain class, instances compare by identity.
 */
package com.zallaro.remote.rcp

class X25519KeyPair(val publicKey: ByteArray, val privateKey: ByteArray)
