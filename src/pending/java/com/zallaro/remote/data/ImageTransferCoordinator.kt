package com.zallaro.remote.data

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

import kotlin.Pair

/**
 * 24 h = 86,400,000 ms.
 */
const val IMAGE_TRANSFER_PARTIAL_LEASE_MS = 24 * 60 * 60 * 1_000L

const val IMAGE_TRANSFER_VIEWER_GRACE_MS = 5_000L

const val IMAGE_TRANSFER_CHUNK_BYTES = 64 * 1024

const val IMAGE_TRANSFER_FINAL_HARD_CAP = 256L * 1024 * 1024

const val IMAGE_TIMELINE_ASPECT_RATIO_CACHE_ENTRIES = 512

const val IMAGE_TRANSFER_PREVIEW_SOFT_CAP = 64L * 1024 * 1024

const val IMAGE_TRANSFER_ORIGINAL_SOFT_CAP = 192L * 1024 * 1024

const val IMAGE_TRANSFER_PARTIAL_HARD_CAP = 64L * 1024 * 1024

private val RETRY_DELAYS_MS = longArrayOf(0L, 500L, 2_000L)

/**
 * Six slots give a 3:2:1 share of interactive originals, visible previews and background previews.
 */
val IMAGE_TRANSFER_SCHEDULER_RING = listOf(
    ImageTransferPriority.InteractiveOriginal,
    ImageTransferPriority.InteractiveOriginal,
    ImageTransferPriority.VisiblePreview,
    ImageTransferPriority.InteractiveOriginal,
    ImageTransferPriority.VisiblePreview,
    ImageTransferPriority.BackgroundPreview
)

private const val LEGACY_AUTO_FETCH_MAX_BYTES = 2L * 1024 * 1024

private const val ORIGINAL_PROBE_BYTES = 25L * 1024 * 1024

// Takes candidates in order until the remaining total no longer exceeds the cap.
fun softCapEvictionIds(
    totalBytes: Long,
    candidates: List<Pair<String, Long>>,
    capBytes: Long
): Set<String> {
    var remaining = totalBytes
    return buildSet {
        // Order matters: total 100, cap 60, candidates a=30, b=20, c=5 gives {a, b}, since 70 and
        // then 50 leave c unneeded.
        candidates.forEach { (fileId, bytes) ->
            if (remaining > capBytes) {
                add(fileId)
                remaining -= bytes
            }
        }
    }
}

fun sha256(file: File): String = FileInputStream(file).use { input ->
    val digest = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(IMAGE_TRANSFER_CHUNK_BYTES)
    while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        digest.update(buffer, 0, read)
    }
    "sha256:" + digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xFF) }
}

fun sha256(bytes: ByteArray): String = "sha256:" + MessageDigest.getInstance("SHA-256")
    .digest(bytes)
    .joinToString("") { "%02x".format(it.toInt() and 0xFF) }
