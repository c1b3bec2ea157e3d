/*
 * Seven failure kinds that an AccountApiError can report, from auth through transport to contract.
 */
package com.zallaro.remote.data.account

enum class AccountErrorCategory {
    AUTH,
    FORBIDDEN,
    INVALID_REQUEST,
    RATE_LIMITED,
    TRANSPORT,
    SERVER,
    CONTRACT
}
