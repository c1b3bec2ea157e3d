package com.zallaro.remote.upgrade

/** Raised when the upgrade service response does not match the expected contract. */
class AppUpgradeContractException(
    message: String,
    cause: Throwable? = null,
) : IllegalArgumentException(message, cause)
