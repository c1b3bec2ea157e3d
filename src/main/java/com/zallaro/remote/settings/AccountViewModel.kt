package com.zallaro.remote.settings

import com.zallaro.remote.data.account.AccountApiError
import com.zallaro.remote.data.account.AccountEndpoint

/**
 * True only for reset-apply errors with status 400, 403 or 422.
 */
fun accountResetIntentIsContractConfirmedTerminal(error: Throwable): Boolean =
    error is AccountApiError &&
        error.endpoint == AccountEndpoint.RESET_APPLY &&
        error.status in setOf(400, 403, 422)

private const val ACCOUNT_REFRESH_MINIMUM_VISIBLE_MS = 1000L

/**
 * Prefers the server's message, then the exception's, then a fixed fallback.
 */
private fun accountMessage(throwable: Throwable): String = when (throwable) {
    is AccountApiError -> throwable.serverMessage ?: throwable.message ?: "Account request failed"
    else -> throwable.message ?: "Account request failed"
}
