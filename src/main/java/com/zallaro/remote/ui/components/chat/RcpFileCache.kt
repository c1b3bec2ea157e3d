/*
 * Keeps fetched file bytes in a cache subdirectory under names hashed from session, file id and
 * version. Readers check a cached copy with hasExpectedSize before using it, and writers go
 * through writeAtomically, which stages the bytes and renames them into place so a reader never
 * sees a half-written file.
 */
package com.zallaro.remote.ui.components.chat

import android.content.Context
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

object RcpFileCache {
    fun file(context: Context, sessionId: String, fileId: String, version: String?): File {
        return File(File(context.cacheDir, "rcp-files"), cacheFileName(sessionId, fileId, version))
    }

    internal fun cacheFileName(sessionId: String, fileId: String, version: String?): String {
        // Fields are joined with NUL separators, and a null version hashes the same as an empty
        // one; the result is always 64 hex characters, e.g. byte -1 masks to 255 and prints "ff".
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$sessionId\u0000$fileId\u0000${version ?: ""}".toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }

    /**
     * With a size, only an exact match counts (0 matches an empty file, negatives never match);
     * without one, any non-empty file counts.
     */
    internal fun hasExpectedSize(file: File, expectedSize: Long?): Boolean =
        file.isFile && (expectedSize?.let { it >= 0L && file.length() == it } ?: (file.length() > 0L))

    internal fun writeAtomically(destination: File, bytes: ByteArray, expectedSize: Long?) {
        check(expectedSize == null || expectedSize == bytes.size.toLong()) {
            "fetched file size does not match projected metadata"
        }
        destination.parentFile?.mkdirs()
        // The staging file sits beside the destination, so the rename stays within one directory.
        val staging = File(destination.parentFile, "${destination.name}.${System.nanoTime()}.part")
        try {
            staging.outputStream().use { output ->
                output.write(bytes)
                // Flushes the bytes to disk before the rename makes them visible.
                output.fd.sync()
            }
            try {
                Files.move(
                    staging.toPath(),
                    destination.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(
                    staging.toPath(),
                    destination.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                )
            }
            check(hasExpectedSize(destination, expectedSize)) { "cached file size does not match projected metadata" }
        } finally {
            // A destination that already has the expected size is kept; anything else is discarded.
            if (!hasExpectedSize(destination, expectedSize)) {
                destination.delete()
            }
            staging.delete()
        }
    }
}
