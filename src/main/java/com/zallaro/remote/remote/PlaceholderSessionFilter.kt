package com.zallaro.remote.remote

import com.zallaro.remote.data.db.SessionEntity
import kotlin.jvm.internal.Lambda

internal object PlaceholderSessionFilter : Lambda<Boolean>(1), (SessionEntity) -> Boolean {
    /**
     * Keeps only rows whose isPlaceholder flag is set.
     */
    override fun invoke(row: SessionEntity): Boolean = row.isPlaceholder
}
