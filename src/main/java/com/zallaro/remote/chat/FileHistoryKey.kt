package com.zallaro.remote.chat

import com.zallaro.remote.rcp.RcpFileHistoryEntry

// Stable lazy-list key for a file entry, derived from its path.
internal object FileHistoryKey : (RcpFileHistoryEntry) -> Any {
    /**
     * Entries sharing a path get equal keys, which Compose lazy lists reject.
     */
    override fun invoke(entry: RcpFileHistoryEntry): Any = "file:${entry.path}"
}
