/*
 * Writes each log event as one escaped, redacted text line to a current log file, and shifts that
 * file into a fixed number of numbered older files once it reaches a byte limit. Export joins the
 * kept files, oldest first, into one file in the export directory. Append, export and clear all
 * hold the same lock, so their file work never interleaves within one instance. Before appending
 * or exporting, a format marker in the log directory is checked, and logs kept under any other
 * marker value are deleted first.
 */
package com.zallaro.remote.logging

import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.IdentityHashMap

/**
 * Local log store.
 *
 * Keeps a bounded set of rotated text log files and can export them into one
 * shareable text file.
 */
internal class AppLogStore(
    private val logDir: File,
    private val exportDir: File,
    private val clock: () -> Instant = Instant::now,
    private val maxFileBytes: Long = DefaultMaxFileBytes,
    private val maxRotatedFiles: Int = DefaultMaxRotatedFiles,
) {
    private val lock = Any()

    private val currentLog: File
        get() = File(logDir, CurrentLogName)

    private val formatMarker: File
        get() = File(logDir, FormatMarkerName)

    /** Appends one structured event to the local current log file. */
    fun append(
        level: AppLogLevel,
        category: String,
        message: String,
        metadata: Map<String, String> = emptyMap(),
        throwable: Throwable? = null,
    ) {
        append(
            event = AppLogEvent(
                timestamp = clock(),
                level = level,
                category = category,
                message = message,
                metadata = metadata,
                throwable = throwable,
            ),
        )
    }

    /** Appends a prebuilt event. */
    fun append(event: AppLogEvent) {
        synchronized(lock) {
            logDir.mkdirs()
            // Runs before rotation, so logs in an old format are deleted instead of being shifted
            // into kept files.
            migrateLegacyLogsIfNeeded()
            // Rotation happens before the write, so the current file can end up one line past
            // maxFileBytes; with the default limit, a file of exactly 2,097,152 bytes is rotated
            // and the new line starts a fresh file.
            rotateIfNeeded()
            currentLog.appendText(event.toLine() + "\n", Charsets.UTF_8)
        }
    }

    /** Records one JVM uncaught exception. */
    fun appendUncaughtException(
        thread: Thread,
        throwable: Throwable,
    ) {
        append(
            level = AppLogLevel.ERROR,
            category = "crash",
            message = "uncaught exception",
            metadata = mapOf(
                "exceptionType" to throwable::class.java.name,
                "stackTrace" to throwable.stackTraceWithoutMessages(),
                "thread" to thread.name,
            ),
            throwable = throwable,
        )
    }

    /** Builds one text export from all retained log files. */
    fun export(
        appVersion: String? = null,
        buildNumber: String? = null,
    ): File {
        return synchronized(lock) {
            logDir.mkdirs()
            migrateLegacyLogsIfNeeded()
            exportDir.mkdirs()
            val output = File(
                exportDir,
                "dimremote-logs-${ExportTimestamp.format(clock())}.log",
            )
            // The writer truncates any existing file, and names only have one-second resolution,
            // so a second export within the same UTC second replaces the first.
            output.bufferedWriter(Charsets.UTF_8).use { writer ->
                writer.appendLine("dim diagnostic logs")
                writer.appendLine("exportedAt=${clock()}")
                writer.appendLine("appVersion=${appVersion ?: "unknown"}")
                writer.appendLine("buildNumber=${buildNumber ?: "unknown"}")
                writer.appendLine("format=timestamp level category message metadata")
                writer.appendLine()
                // Files arrive oldest first, so the export reads in time order, and each file gets
                // its own header line.
                readableLogFiles().forEach { file ->
                    writer.appendLine("----- ${file.name} -----")
                    if (file.exists()) {
                        file.forEachLine { line -> writer.appendLine(line) }
                    }
                    writer.appendLine()
                }
            }
            output
        }
    }

    /** Clears every retained local log and generated export. */
    fun clear() {
        synchronized(lock) {
            // The format marker is inside logDir and is deleted too, so the next append or export
            // runs migration again, finds nothing to delete and rewrites the marker.
            logDir.deleteRecursively()
            exportDir.deleteRecursively()
        }
    }

    private fun readableLogFiles(): List<File> {
        // With maxRotatedFiles = 4 this gives .4, .3, .2, .1 and then the current file, dropping
        // any that do not exist; indexes above the limit are never listed.
        return (maxRotatedFiles downTo 1).map { index -> rotatedLog(index) }
            .plus(currentLog)
            .filter { file -> file.exists() }
    }

    private fun migrateLegacyLogsIfNeeded() {
        // A missing marker reads as null and counts as a mismatch, as does any content other than
        // LogFormatVersion.
        val marker = formatMarker.takeIf(File::exists)?.readText()
        if (marker == LogFormatVersion) {
            return
        }
        readableLogFiles().forEach(File::delete)
        exportDir.deleteRecursively()
        formatMarker.writeText(LogFormatVersion)
    }

    private fun rotateIfNeeded() {
        val current = currentLog
        if (!current.exists() || current.length() < maxFileBytes) {
            return
        }
        // With 4 slots, .4 is deleted and .3 is renamed to .4, then .2 to .3, .1 to .2, and
        // finally the current file to .1; the oldest content is dropped and the current name is
        // free for the next write.
        for (index in maxRotatedFiles downTo 1) {
            val target = rotatedLog(index)
            if (target.exists()) {
                target.delete()
            }
            val source = if (index == 1) current else rotatedLog(index - 1)
            if (source.exists()) {
                source.renameTo(target)
            }
        }
    }

    private fun rotatedLog(index: Int): File {
        return File(logDir, "$CurrentLogName.$index")
    }

    private fun AppLogEvent.toLine(): String {
        // Keys are sorted so the same map always renders the same way; only values go through
        // AppLogRedactor, while keys are just escaped.
        val safeMetadata = metadata.entries
            .sortedBy { entry -> entry.key }
            .joinToString(prefix = "{", postfix = "}") { entry ->
                "${entry.key.escapeLog()}=${AppLogRedactor.redact(entry.value).escapeLog()}"
            }
        val throwableText = throwable?.let { " throwable=${it::class.java.simpleName.escapeLog()}" }.orEmpty()
        // Category and message are escaped, so each event fills exactly one line.
        return "$timestamp ${level.name} ${category.escapeLog()} ${AppLogRedactor.redact(message).escapeLog()} $safeMetadata$throwableText"
    }

    private fun String.escapeLog(): String {
        // Backslashes are doubled first, so text that already held a backslash followed by n stays
        // distinct from an escaped newline.
        return replace("\\", "\\\\")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
    }

    /**
     * Renders the stack trace with exception types and frames only, leaving out
     * exception messages. The total number of frames is bounded.
     */
    private fun Throwable.stackTraceWithoutMessages(): String {
        val lines = StringBuilder()
        var frameBudget = MaxCrashStackFrames
        var throwable: Throwable? = this
        // An identity set, so a cause chain that loops back to an earlier throwable ends the walk
        // instead of repeating it.
        val seenCauses = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        var isRoot = true
        while (throwable != null && frameBudget > 0 && seenCauses.add(throwable)) {
            if (!isRoot) {
                lines.append("\nCaused by: ")
            }
            lines.append(throwable::class.java.name)
            val frames = throwable.stackTrace
            // Example: a root with 100 frames and a cause with 50 keeps all 100 root frames,
            // leaving 28 for the cause, which then reports 22 frames omitted.
            val keptFrames = frames.take(frameBudget)
            keptFrames.forEach { frame ->
                lines.append("\n at ").append(frame)
            }
            frameBudget -= keptFrames.size
            if (keptFrames.size < frames.size) {
                val omittedFrames = frames.size - keptFrames.size
                lines.append("\n ... ").append(omittedFrames).append(" frames omitted")
            }
            throwable = throwable.cause
            isRoot = false
        }
        // Reached when the budget ran out or a cause repeated while the chain still went on; a
        // chain that ends exactly as the budget runs out gets no note.
        if (throwable != null) {
            lines.append("\n ... cause chain truncated")
        }
        return lines.toString()
    }

    companion object {
        private const val CurrentLogName = "dimremote.log"
        private const val FormatMarkerName = ".format-version"
        private const val LogFormatVersion = "2"
        private const val DefaultMaxFileBytes = 2L * 1024L * 1024L
        private const val DefaultMaxRotatedFiles = 4
        private const val MaxCrashStackFrames = 128

        private val ExportTimestamp: DateTimeFormatter = DateTimeFormatter
            .ofPattern("yyyyMMdd-HHmmss")
            .withZone(ZoneOffset.UTC)
    }
}
