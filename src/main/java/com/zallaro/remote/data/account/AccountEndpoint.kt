/*
 * The four account calls that an AccountApiError can name as its endpoint.
 */
package com.zallaro.remote.data.account

enum class AccountEndpoint {
    USAGE,
    REFERRAL,
    RESET_BATCHES,
    RESET_APPLY
}
