/*
 * User-facing result message whose nanoTime id keeps repeated identical messages distinct.
 */
package com.zallaro.remote.settings

data class AccountNotice(
    val id: Long = System.nanoTime(),
    val message: String,
    val success: Boolean,
)
