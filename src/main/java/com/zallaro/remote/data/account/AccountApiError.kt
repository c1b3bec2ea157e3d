/*
 * Exception for a failed account request that keeps its nullable status, server message, endpoint
 * and error category.
 */
package com.zallaro.remote.data.account

/**
 * The message defaults to the server message, or to a fixed fallback when that is null.
 */
class AccountApiError constructor(
    val status: Int?,
    val serverMessage: String?,
    val endpoint: AccountEndpoint,
    val category: AccountErrorCategory,
    message: String = serverMessage ?: "Account request failed",
    cause: Throwable? = null
) : Exception(message, cause)
