package com.zallaro.remote.data

/** Function reference to [isoNow]. */
internal object IsoNowSource : () -> String {
    /**
     * Calls isoNow on every invocation, so no timestamp is ever cached.
     */
    override fun invoke(): String = isoNow()
}
