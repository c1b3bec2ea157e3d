package com.zallaro.remote.data

import android.content.Context
import com.zallaro.remote.rcp.RcpPreviewProtocolException
import com.zallaro.remote.rcp.RcpRequestException
import java.io.File
import kotlinx.coroutines.CoroutineScope

class ImageTransferCoordinator internal constructor(
    internal val cacheRoot: File,
    private val rpc: ImageTransferRpc,
    private val scope: CoroutineScope? = null,
    private val nowMillis: () -> Long = { System.currentTimeMillis() }
) {
    internal val transfers: MutableMap<TransferKey, Transfer> = mutableMapOf()
    private val readyPins: MutableMap<TransferKey, Int> = mutableMapOf()
    internal val cacheEntries: MutableMap<String, CacheIndexEntry> = mutableMapOf()
    private val cacheIndexFile: File = File(cacheRoot, "index.json")

    // Complete entries that are neither pinned nor being transferred, oldest access first.
    private fun evictionCandidates(): List<CacheIndexEntry> {
        return cacheEntries.values
            .filter { !it.partial }
            .filter { entry ->
                val key = TransferKey(LogicalKey(entry.sessionId, entry.fileId), entry.representation)
                (readyPins[key] ?: 0) == 0 && transfers[key] == null
            }
            .sortedBy { it.lastAccessAt }
    }

    internal fun deleteCacheEntry(entry: CacheIndexEntry) {
        // Delete failures are ignored, and the index entry is dropped anyway.
        File(cacheRoot, entry.fileName).delete()
        // The sidecar shares the image's base name, so "abc.jpg" pairs with "abc.meta".
        File(cacheRoot, File(entry.fileName).nameWithoutExtension + ".meta").delete()
        cacheEntries.remove(entry.id)
    }

    // Deletes files in the cache directory that no index entry (or the index itself) refers to.
    private fun removeOrphanFiles() {
        val knownNames = cacheEntries.values
            .flatMap { entry -> listOf(entry.fileName, File(entry.fileName).nameWithoutExtension + ".meta") }
            .toSet() + setOf(cacheIndexFile.name)
        // listFiles returns null when the directory is missing or unreadable, and then nothing is
        // deleted.
        val files = cacheRoot.listFiles() ?: emptyArray()
        files.filter { it.isFile && !knownNames.contains(it.name) }
            .forEach { it.delete() }
    }

    internal fun transferFailureMessage(error: Throwable): String {
        return when {
            // Codes not listed here, and any other throwable, fall through to the generic message.
            error is RcpRequestException && error.code == -32011 -> "\u539f\u56fe\u5df2\u4e0d\u53ef\u7528"
            error is RcpRequestException && error.code == -32012 -> "\u539f\u56fe\u8d85\u8fc7\u4f20\u8f93\u4e0a\u9650"
            error is RcpRequestException && error.code == -32014 -> "\u65e0\u6cd5\u751f\u6210\u9884\u89c8"
            error is RcpRequestException && error.code == -32601 -> "Host \u4e0d\u652f\u6301\u56fe\u7247\u9884\u89c8"
            error is RcpPreviewProtocolException -> "Host \u8fd4\u56de\u4e86\u65e0\u6548\u56fe\u7247\u6570\u636e"
            else -> "\u56fe\u7247\u52a0\u8f7d\u5931\u8d25"
        }
    }

    companion object {
        @Volatile
        private var instance: ImageTransferCoordinator? = null

        fun get(context: Context): ImageTransferCoordinator {
            // Double-checked locking: the unlocked read skips the lock once an instance exists,
            // and the second null check inside the lock stops two racing callers from each
            // building one.
            return instance ?: synchronized(this) {
                val appContext = context.applicationContext
                val connectionManager = ConnectionManager.get(appContext)
                // The session purger is registered before the instance is published, so any caller
                // that sees the instance also has purging wired up.
                instance ?: ImageTransferCoordinator(File(appContext.cacheDir, "rcp-image-transfer"), ConnectionImageTransferRpc(connectionManager)).also { coordinator ->
                    connectionManager.registerImageTransferPurger { sessionId -> coordinator.purgeSession(sessionId) }
                    instance = coordinator
                }
            }
        }
    }

    internal data class CacheIndexEntry(
        val id: String,
        val sessionId: String,
        val fileId: String,
        val representation: ImageRepresentation,
        val sourceVersion: String?,
        val sourceDigest: String?,
        val sourceSize: Long?,
        val sourceMediaType: String?,
        val previewVersion: String?,
        val fileName: String,
        val mediaType: String,
        val total: Long,
        val representationDigest: String?,
        val width: Int?,
        val height: Int?,
        val cropped: Boolean,
        val sourceAnimated: Boolean,
        val partial: Boolean,
        val resumeExpiryAt: Long?,
        val lastAccessAt: Long
    )

    private data class CanonicalSourceIdentity(
        val sourceVersion: String,
        val sourceDigest: String,
        val sourceSize: Long,
        val sourceMediaType: String
    )

}
