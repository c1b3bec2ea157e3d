package com.zallaro.remote.upgrade

/** Update class carried as an integer `update_type` on the wire. */
enum class AppUpdateType(val wireValue: Int) {
    Ordinary(0),
    Forced(1),
    Prompt(2),
    ;

    /** True only for [Forced]. */
    val forced: Boolean get() = this == Forced

    companion object {
        /** Unknown wire values are rejected with [AppUpgradeContractException]. */
        fun fromWire(value: Int): AppUpdateType = entries.firstOrNull { it.wireValue == value }
            ?: throw AppUpgradeContractException("unknown update_type: $value")
    }
}
