/*
 * Groups the content, optional top status, composer, error text and retry flag for a chat view.
 */
package com.zallaro.remote.chat

data class ChatPresentationState(
    val content: ChatContentPresentation,
    val topStatus: ChatTopStatusPresentation?,
    val composer: ChatComposerPresentation,
    val errorMessage: String?,
    val retryAvailable: Boolean,
)
