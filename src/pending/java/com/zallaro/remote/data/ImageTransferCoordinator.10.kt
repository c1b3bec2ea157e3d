/*
 * Holds the collaborators and bookkeeping types for moving images. A transfer is keyed by session,
 * file and representation, and carries its own mutable progress and retry state; lanes group
 * queued transfers by priority with a wake signal.
 */
package com.zallaro.remote.data

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

/**
 * The clock returns milliseconds; its default reads System.currentTimeMillis, and callers may pass
 * another function.
 */
internal class ImageTransferCoordinator(
    private val downloader: AttachmentDownloader,
    private val cache: AttachmentCache,
    private val canonicalIndex: SessionCanonicalImageIndex,
    private val scope: CoroutineScope,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private data class LogicalKey(val sessionId: String, val fileId: String)

    /**
     * Data class equality compares both fields, so one file in one session gets a separate key for
     * each representation.
     */
    private data class TransferKey(val logical: LogicalKey, val representation: ImageRepresentation)

    private data class TimelineAspectRatio(val value: Float, val authoritative: Boolean)

    private data class OriginalMetadata(val total: Long, val mediaType: String)
    data class PreviewMetadata(
        val sourceVersion: String,
        val sourceMediaType: String,
        val sourceSize: Long,
        val sourceDigest: String,
        val previewVersion: String,
        val total: Long,
        val mediaType: String,
        val width: Int,
        val height: Int,
        val cropped: Boolean,
        val sourceAnimated: Boolean,
    )
    private class Transfer(
        val key: TransferKey,
        val source: ImageTransferSource,
        var priority: ImageTransferPriority,
        val linkKey: String,
        val lease: ImagePreviewLinkLease?,
        var partial: File?,
        var destination: File?,
        var metadataFile: File?,
        var canonicalIdentity: CanonicalSourceIdentity?,
        val canonicalRequired: Boolean,
        var previewMetadata: PreviewMetadata? = null,
        var originalMetadata: OriginalMetadata? = null,
        var transientAttempt: Int = 0,
        var offsetRestarted: Boolean = false,
        var staleRestarted: Boolean = false,
        var notBeforeMillis: Long = 0L,
        var token: Long = 1L,
        var active: Boolean = true,
        var queued: Boolean = false,
        var reservation: Long = 0L,
        var resumeExpiryAt: Long? = null,
        var lastProgressAt: Long = 0L,
    )

    private class Lane {
        // associateWith over entries builds one empty deque for every priority value, so each
        // priority has a queue from the start.
        val queues = ImageTransferPriority.entries.associateWith { ArrayDeque<Transfer>() }
        var ringIndex: Int = 0
        // CONFLATED keeps at most one pending signal, so several sends before a receive collapse
        // into one wake-up, and send never suspends.
        val wake = Channel<Unit>(Channel.CONFLATED)
    }
}
