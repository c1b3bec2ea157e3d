/*
 * Keys file rows by their path for use as lazy-list item keys.
 */
package com.zallaro.remote.chat

import com.zallaro.remote.rcp.RcpFileHistoryEntry

internal val FilePathSelector: (RcpFileHistoryEntry) -> Any = RcpFileHistoryEntry::path
