/*
 * Deletes the open thinking row, when one is given, before upserting the replacement text row.
 */
package com.zallaro.remote.data

import com.zallaro.remote.data.db.MessageEntity

private suspend fun SessionRepository.appendText(
    openThinking: MessageEntity?,
    row: MessageEntity,
) {
    if (openThinking != null) {
        messageDao.deleteById(openThinking.messageId)
    }
    messageDao.upsert(row)
}
