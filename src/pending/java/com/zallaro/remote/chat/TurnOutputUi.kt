package com.zallaro.remote.chat

import com.zallaro.remote.rcp.RcpFileHistoryEntry
import com.zallaro.remote.rcp.RcpTurnOutput
import kotlin.ranges.coerceAtLeast

const val CHANGE_SUMMARY_CHIP_TAG = "change-summary-chip"

private const val COLLAPSED_ARTIFACT_COUNT = 3

const val REMOTE_DIFF_DISPLAY_MAX_UTF8_BYTES = 64 * 1024

private const val REMOTE_DIFF_TRUNCATED_NOTICE =
    "\n\n… 差异过大，已截断显示"

private val REMOTE_DIFF_HUNK_REGEX =
    Regex("^@@ -(\\d+)(?:,\\d+)? \\+(\\d+)(?:,\\d+)? @@")

fun remoteChangeSummaryOmitted(hasPreview: Boolean, affectedPathsOmitted: Int, previewFilesOmitted: Int): Int =
    if (hasPreview) previewFilesOmitted.coerceAtLeast(0) else affectedPathsOmitted.coerceAtLeast(0)

private fun remoteWorkspacePath(path: String): String {
    // Throws IllegalArgumentException for paths starting with "/" or with a drive letter such as
    // "C:\" or "C:/".
    require(
        !path.startsWith("/") && !Regex("^[A-Za-z]:[\\\\/]").containsMatchIn(path)
    ) { "Host-local absolute paths must not reach the Remote client" }
    return path
}

fun remoteTurnOutputFileCount(output: RcpTurnOutput): Long {
    val files = output.preview?.files.orEmpty()
    val affectedOmitted = output.truncation?.affectedPathsOmitted?.coerceAtLeast(0) ?: 0
    val previewOmitted = output.truncation?.previewFilesOmitted?.coerceAtLeast(0) ?: 0
    // Preview files win whenever any exist; each list pairs only with its own omitted count.
    return if (files.isNotEmpty()) {
        remoteTurnOutputTotalCount(files.size, previewOmitted)
    } else {
        remoteTurnOutputTotalCount(output.affectedPaths.size, affectedOmitted)
    }
}

private fun reportedFile(path: String): RcpFileHistoryEntry =
    RcpFileHistoryEntry(remoteWorkspacePath(path), "reported")

/**
 * Negative omitted counts are clamped to zero, and summing as Long cannot overflow Int; e.g. 3
 * visible plus 5 omitted gives 8.
 */
fun remoteTurnOutputTotalCount(visible: Int, omitted: Int?): Long =
    visible.toLong() + (omitted ?: 0).coerceAtLeast(0)
