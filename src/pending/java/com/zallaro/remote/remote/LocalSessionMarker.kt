package com.zallaro.remote.remote

import com.zallaro.remote.data.db.SessionEntity
import kotlin.jvm.internal.Lambda

internal object LocalSessionMarker : Lambda<String>(1), (SessionEntity) -> String {
    /**
     * Maps a stored session row to its activity marker string.
     */
    override fun invoke(row: SessionEntity): String = activityMarker(row)
}
