package com.zallaro.remote.rcp

internal const val FILE_FETCH_CHUNK = 64L * 1024
internal const val FILE_FETCH_MAX_BYTES = 25L * 1024 * 1024
const val IMAGE_PREVIEW_CAPABILITY = "image_preview_v1"
const val IMAGE_PREVIEW_PROFILE = "poster-v1"
const val IMAGE_PREVIEW_MAX_BYTES = 384L * 1024
/**
 * Base64 length of one full chunk with padding: ((65536 + 2) / 3) * 4 = 87384 characters.
 */
private const val FILE_FETCH_MAX_BASE64_CHARS = ((FILE_FETCH_CHUNK.toInt() + 2) / 3) * 4

const val SESSION_CREATE_TIMEOUT_MS = 15_000L
private const val PAIR_REQUEST_RETRY_MS = 500L

private const val ATTACHMENT_MAX_BYTES = 20 * 1024 * 1024
private const val ATTACHMENT_CHUNK_BYTES = 192 * 1024
private val SHA256_WIRE_PATTERN = Regex("^sha256:[0-9a-f]{64}$")

/**
 * Returns the available size only when it is known and non-negative; `null` and negative
 * values are treated as unknown.
 */
internal fun validRcpFileAvailableSize(value: Long?): Long? = value?.takeIf { it >= 0L }

/** File fetch response is accepted only when every snapshot and continuation invariant holds. */
internal fun validateFileFetchResponse(
    expectedFileId: String,
    offset: Long,
    response: FileFetchResult,
    chunkSize: Int,
    previous: FileFetchValidationState?,
): FileFetchValidationState {
    check(response.fileId == expectedFileId) { "file.fetch returned a mismatched fileId" }
    check(response.total in 0..FILE_FETCH_MAX_BYTES) { "file.fetch returned an invalid total" }
    check(response.mediaType.isNotBlank()) { "file.fetch returned an empty mediaType" }
    // The upper bound equals FILE_FETCH_CHUNK. Zero is allowed so that an empty file can finish at
    // offset 0.
    check(chunkSize in 0..65_536) { "file.fetch returned an oversized chunk" }
    // The first chunk fixes total and media type, and later chunks may not change them.
    previous?.let {
        check(response.total == it.total) { "file.fetch changed total between chunks" }
        check(response.mediaType == it.mediaType) { "file.fetch changed mediaType between chunks" }
    }
    check(offset in 0..response.total) { "file.fetch returned a chunk for an invalid offset" }
    val nextOffset = offset + chunkSize
    check(nextOffset <= response.total) { "file.fetch chunk exceeds total" }
    when {
        response.eof -> check(nextOffset == response.total) { "file.fetch ended before total" }
        chunkSize <= 0 || nextOffset >= response.total ->
            error("file.fetch made no forward progress")
    }
    return previous ?: FileFetchValidationState(response.total, response.mediaType)
}

private fun requirePreview(condition: Boolean, message: String) {
    // A separate exception type lets callers tell preview protocol failures apart from check
    // failures.
    if (!condition) throw RcpPreviewProtocolException(message)
}

/** Validates one image preview chunk response. */
internal fun validateImagePreviewFetchResponse(
    expectedFileId: String,
    requestedOffset: Long,
    requestedPreviewVersion: String?,
    response: ImagePreviewFetchResult,
    chunkSize: Int,
) {
    requirePreview(response.fileId == expectedFileId, "mismatched fileId")
    requirePreview(response.profile == IMAGE_PREVIEW_PROFILE, "mismatched profile")
    requirePreview(response.sourceVersion.isNotBlank(), "empty sourceVersion")
    requirePreview(response.sourceMediaType.isNotBlank(), "empty sourceMediaType")
    requirePreview(response.sourceSize >= 0L, "invalid sourceSize")
    requirePreview(SHA256_WIRE_PATTERN.matches(response.sourceDigest), "invalid sourceDigest")
    requirePreview(SHA256_WIRE_PATTERN.matches(response.previewVersion), "invalid previewVersion")
    // A preview is never empty, and it is never larger than 384 KiB.
    requirePreview(response.total in 1L..IMAGE_PREVIEW_MAX_BYTES, "invalid total")
    requirePreview(response.mediaType == "image/webp", "invalid mediaType")
    requirePreview(response.width > 0 && response.height > 0, "invalid dimensions")
    requirePreview(response.offset == requestedOffset, "mismatched offset")
    requirePreview(chunkSize in 0..FILE_FETCH_CHUNK.toInt(), "oversized chunk")
    // The first request names no version. Later requests must match the response's version, so
    // chunks from different previews never mix.
    if (requestedOffset == 0L) {
        requirePreview(requestedPreviewVersion == null, "mismatched continuation version")
    } else {
        requirePreview(requestedPreviewVersion == response.previewVersion, "mismatched continuation version")
    }
    val nextOffset = requestedOffset + chunkSize
    requirePreview(nextOffset <= response.total, "chunk exceeds total")
    if (response.eof) {
        requirePreview(nextOffset == response.total, "invalid eof")
    } else {
        requirePreview(chunkSize > 0 && nextOffset < response.total, "invalid eof")
    }
}

/**
 * Checks that the reported restored and failed counts cover at least the listed files.
 */
internal fun validateFileHistoryMutationResult(
    result: RcpFileHistoryMutationResult,
): RcpFileHistoryMutationResult {
    check(result.filesRestoredCount >= result.filesRestored.size) {
        "file history mutation returned an invalid restored count"
    }
    check(result.filesFailedCount >= result.filesFailed.size) {
        "file history mutation returned an invalid failed count"
    }
    return result
}
