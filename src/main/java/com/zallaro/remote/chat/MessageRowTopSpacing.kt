/*
 * Gap kinds before a row: SECTION when the speaker side changes, COMPACT for the same content
 * kind, RELATED otherwise.
 */
package com.zallaro.remote.chat

enum class MessageRowTopSpacing { COMPACT, RELATED, SECTION }
