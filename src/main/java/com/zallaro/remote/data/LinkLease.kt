/*
 * Holds a computer id, a generation number and a verification timestamp string.
 */
package com.zallaro.remote.data

data class LinkLease(
    val computerId: String,
    val generation: Long,
    val verifiedAt: String,
)
