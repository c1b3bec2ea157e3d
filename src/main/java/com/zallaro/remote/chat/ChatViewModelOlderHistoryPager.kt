/*
 * Debug logger for older-history paging that prefixes every message with "pager ".
 */
package com.zallaro.remote.chat

import android.util.Log

internal val olderHistoryPagerLog: (String) -> Unit = { message ->
    Log.d("DimRemotePaging", "pager $message")
}
