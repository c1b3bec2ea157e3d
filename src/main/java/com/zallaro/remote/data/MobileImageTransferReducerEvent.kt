/*
 * Carries one reducer input. type picks the handler, and only the fields that handler reads need
 * to be set.
 */
package com.zallaro.remote.data

data class MobileImageTransferReducerEvent(
    val type: String,
    val representation: String? = null,
    val count: Int? = null,
    val bytes: Long? = null,
    val total: Long? = null,
    val atMs: Long? = null,
    val code: Int? = null,
)
