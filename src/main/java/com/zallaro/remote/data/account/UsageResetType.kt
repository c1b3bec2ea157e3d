/*
 * Lists the two reset kinds, each paired with the string used in serialized form.
 */
package com.zallaro.remote.data.account

enum class UsageResetType(val wireValue: String) {
    WINDOW("window"),
    MONTHLY_FULL("monthly_full"),
}
