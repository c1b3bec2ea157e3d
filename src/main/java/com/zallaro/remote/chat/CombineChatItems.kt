/*
 * Appends to base the incoming image and file items that source lacks, then every extra item, and
 * passes the result through attachToolCompanions.
 */
package com.zallaro.remote.chat

internal suspend fun combineChatItems(
    base: List<ChatItem>,
    source: List<ChatItem>,
    images: List<ChatItem.ImageMessage>,
    files: List<ChatItem.FileMessage>,
    extra: List<ChatItem>
): List<ChatItem> {
    var combined = base
    if (images.isNotEmpty()) {
        // Deduplication checks only source, not base or other incoming items; e.g. a source image
        // with fileId 7 drops an incoming image 7, but two incoming images 8 both stay.
        val roomFileIds = source.asSequence()
            .filterIsInstance<ChatItem.ImageMessage>()
            .map { it.fileId }
            .toSet()
        combined = combined +
            images.filterNot { it.fileId in roomFileIds }
    }
    if (files.isNotEmpty()) {
        val roomFileIds = source.asSequence()
            .filterIsInstance<ChatItem.FileMessage>()
            .map { it.fileId }
            .toSet()
        combined = combined +
            files.filterNot { it.fileId in roomFileIds }
    }
    // Extra items are appended with no fileId check.
    if (extra.isNotEmpty()) combined = combined + extra
    return attachToolCompanions(combined)
}
